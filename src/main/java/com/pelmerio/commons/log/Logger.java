/*
 * Logging contract with error and info levels, each paired with a check that lets callers skip
 * building parameters when the level is off.
 */
package com.pelmerio.commons.log;

/**
 * Logger. The messages carry {0}-style placeholders for the parameters.
 */
public interface Logger {

	boolean isErrorEnabled();
	void e(String message, Object... params);

	boolean isInfoEnabled();
	void i(String message, Object... params);
}
