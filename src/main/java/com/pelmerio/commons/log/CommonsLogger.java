/*
 * Adapts the two-level Logger contract to a java.util.logging logger, mapping errors to SEVERE and
 * info to INFO; STANDARD wraps the same named logger that Platform.log writes to.
 */
package com.pelmerio.commons.log;

import java.util.logging.Level;

/**
 * Logger on top of java.util.logging.
 */
public class CommonsLogger implements Logger {

	/**
	 * Shared instance, so every default user ends up on the one "com.pelmerio" handler chain.
	 */
	public static final CommonsLogger STANDARD = new CommonsLogger(java.util.logging.Logger.getLogger("com.pelmerio"));

	private java.util.logging.Logger logger;

	public CommonsLogger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}
	@Override
	public void e(String message, Object... params) {
		// The params array goes to java.util.logging, whose formatters fill the {0}-style
		// placeholders.
		logger.log(Level.SEVERE, message, params);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}
	@Override
	public void i(String message, Object... params) {
		logger.log(Level.INFO, message, params);
	}
}
