/*
 * Unchecked exception that carries the HTTP status for the error response; emitException uses that
 * status, while other throwables get 500.
 */
package com.pelmerio.commons.services;

/**
 * Error carrying the HTTP status to return.
 */
public class HttpServiceError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int status;

	/**
	 * The argument order is status, cause, message, which differs from the order of the super
	 * constructor.
	 */
	public HttpServiceError(int status, Throwable cause, String message) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public static HttpServiceError errorNotFound(Throwable cause, String uri) {
		// The message quotes the URI, which the tests expect verbatim in the 404 body.
		return new HttpServiceError(404, cause, "Service not found: "+uri);
	}

	public static HttpServiceError error500(Throwable cause, String message) {
		return new HttpServiceError(500, cause, message);
	}
}
