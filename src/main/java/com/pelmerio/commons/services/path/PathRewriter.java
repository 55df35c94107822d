/*
 * Maps the request URI to the one that gets matched, and can record request parameters through the
 * callback as it does so.
 */
package com.pelmerio.commons.services.path;

/**
 * Rewrites the URI of a request before it is matched.
 */
public interface PathRewriter {

	interface RequestParams {
		void put(String key, Object value);
	}

	String rewrite(String uri, RequestParams params);
}
