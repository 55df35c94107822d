/*
 * Per-request observer: it wraps the request and response streams and hears every header change
 * and every response reset.
 */
package com.pelmerio.commons.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Tracer of a request: it wraps the streams and sees the headers.
 */
public interface HttpTracer {

	InputStream wrapInputStream(InputStream is);
	Reader wrapReader(Reader r);
	/**
	 * The returned stream or writer replaces the given one, so a wrapper must forward every write
	 * it receives.
	 */
	OutputStream wrapOutputStream(OutputStream os);
	Writer wrapWriter(Writer w);

	void reset();
	void resetBuffer();
	void addHeader(String name, String value);
	void clearHeader(String name);
}
