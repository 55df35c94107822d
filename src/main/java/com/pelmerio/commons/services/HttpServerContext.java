package com.pelmerio.commons.services;

/**
 * Context of the server, passed to each service context.
 */
public interface HttpServerContext {
}
