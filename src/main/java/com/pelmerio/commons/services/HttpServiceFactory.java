package com.pelmerio.commons.services;

/**
 * Factory finding the service for a URI.
 */
public interface HttpServiceFactory {

	/**
	 * @return the matcher of the service for this URI, or null
	 */
	HttpServiceMatcher match(String uri);
}
