/*
 * Null-tolerant emptiness check and case-insensitive prefix test.
 */
package com.pelmerio.commons.util;

/**
 * String utilities.
 */
public class StringUtil {

	public static boolean isNotEmpty(String s) {
		return s!=null && s.length()>0;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		// When prefix is longer than s, regionMatches returns false instead of throwing; s and
		// prefix must be non-null.
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
