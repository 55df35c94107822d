/*
 * Ordered registry of factories. match asks each factory in the order they were added and returns
 * the first non-null matcher, and service runs the service that matcher holds.
 */
package com.pelmerio.commons.services;

import java.util.ArrayList;
import java.util.List;

/**
 * The service factories of a server.
 */
public class HttpServiceFactories {

	private List<HttpServiceFactory> factories = new ArrayList<HttpServiceFactory>();

	public void add(HttpServiceFactory factory) {
		factories.add(factory);
	}

	public HttpServiceMatcher match(String uri) {
		// An earlier factory wins when more than one factory claims the same URI.
		for(HttpServiceFactory f: factories) {
			HttpServiceMatcher m = f.match(uri);
			if(m!=null) {
				return m;
			}
		}
		// Null means no factory claims the URI, and the tests show that case ending in a 404.
		return null;
	}

	public void service(HttpServiceContext context, HttpServiceMatcher matcher) throws Exception {
		// The matcher must be non-null, so call match first.
		matcher.getService().service(context);
	}
}
