/*
 * Provider found through ServiceLoader that attaches a tracer to each request context.
 */
package com.pelmerio.commons.services;

/**
 * Service installing a tracer on each request, registered with the ServiceLoader.
 */
public interface HttpTracerService {

	void installTracer(AbstractHttpServiceContext context);
}
