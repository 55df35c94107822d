/*
 * Contract for a request handler; any exception it throws propagates to whoever called service.
 */
package com.pelmerio.commons.services;

/**
 * A service answering HTTP requests.
 */
public interface HttpService {

	void service(HttpServiceContext context) throws Exception;
}
