/*
 * Holds the service that a factory chose for a URI.
 */
package com.pelmerio.commons.services;

/**
 * The service matched for a URI.
 */
public class HttpServiceMatcher {

	private HttpService service;

	public HttpServiceMatcher(HttpService service) {
		this.service = service;
	}

	public HttpService getService() {
		return service;
	}
}
