/*
 * Base for per-request contexts: subclasses supply the request and response primitives, and this
 * class adds error output, a default cache header, a flush on close and an optional tracer. A
 * thread-local stack holds the contexts active on each thread, so push and pop must be called in
 * pairs around each request. emitException works only through the subclass's resetResponse,
 * setResponseStatus, setContentType and getWriter.
 */
package com.pelmerio.commons.services;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

/**
 * Base implementation of the HTTP service context.
 */
public abstract class AbstractHttpServiceContext implements HttpServiceContext {

	/**
	 * Each thread gets its own list used as a stack; pop on an empty stack throws
	 * NoSuchElementException.
	 */
	private static ThreadLocal<LinkedList<AbstractHttpServiceContext>> contexts = ThreadLocal.withInitial(LinkedList::new);

	private HttpTracer tracer;

	public AbstractHttpServiceContext(HttpServerContext serverContext) {
	}

	protected abstract String getBaseResourceDir();
	protected abstract String getRequestMethod();

	// The stack of the current contexts of this thread
	public static void push(AbstractHttpServiceContext context) {
		contexts.get().push(context);
	}
	public static void pop() {
		contexts.get().pop();
	}

	public HttpTracer getTracer() {
		return tracer;
	}
	public void setTracer(HttpTracer tracer) {
		this.tracer = tracer;
	}

	/**
	 * Replace the response with the error: its HttpServiceError status, else 500, and its message.
	 */
	public void emitException(Throwable ex) throws IOException {
		// The reset comes first so headers and partial output already written by the service are
		// dropped before the error text.
		resetResponse();
		// For example, an HttpServiceError built with 409 gives 409, while an
		// IllegalStateException gives 500.
		setResponseStatus(ex instanceof HttpServiceError ? ((HttpServiceError)ex).getStatus() : 500);
		setContentType("text/plain", "UTF-8");
		Writer w = getWriter();
		// String.valueOf turns a null message into "null" instead of throwing.
		w.write(String.valueOf(ex.getLocalizedMessage()));
		w.flush();
	}

	protected void emitDefaultCacheHeaders() {
		// A Cache-Control header the service set itself is kept.
		if(!containsResponseHeader("Cache-Control")) {
			setResponseHeader("Cache-Control", "no-cache");
		}
	}

	/**
	 * Called after each request: flushes what the service wrote through the writer.
	 */
	public void close() {
		try {
			getWriter().flush();
		} catch(IOException ex) {
			// An output stream is used, and it writes through
		}
	}
}
