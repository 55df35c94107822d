package com.pelmerio.commons.services.path;

/**
 * Rewrites the URI of a request before it is matched.
 */
public interface PathRewriter {

	public interface RequestParams {
		public void put(String key, Object value);
	}

	public String rewrite(String uri, RequestParams params);
}
