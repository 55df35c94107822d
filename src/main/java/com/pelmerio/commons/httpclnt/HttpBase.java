/*
 * Formats epoch milliseconds as an HTTP date header value.
 */
package com.pelmerio.commons.httpclnt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP utilities.
 */
public class HttpBase {

	/**
	 * Format a date as an HTTP header value (RFC 1123, GMT)
	 */
	public static String formatDateHeader(long date) {
		// Locale.US keeps the day and month names in English whatever the default locale is.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// Without this zone the literal 'GMT' would label local time.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date(date));
	}
}
