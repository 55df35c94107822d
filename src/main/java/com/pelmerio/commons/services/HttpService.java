package com.pelmerio.commons.services;

/**
 * A service answering HTTP requests.
 */
public interface HttpService {

	public void service(HttpServiceContext context) throws Exception;
}
