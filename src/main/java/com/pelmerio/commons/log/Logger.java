package com.pelmerio.commons.log;

/**
 * Logger. The messages carry {0}-style placeholders for the parameters.
 */
public interface Logger {

	public boolean isErrorEnabled();
	public void e(String message, Object... params);

	public boolean isInfoEnabled();
	public void i(String message, Object... params);
}
