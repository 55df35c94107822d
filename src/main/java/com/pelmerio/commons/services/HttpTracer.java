package com.pelmerio.commons.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Tracer of a request: it wraps the streams and sees the headers.
 */
public interface HttpTracer {

	public InputStream wrapInputStream(InputStream is);
	public Reader wrapReader(Reader r);
	public OutputStream wrapOutputStream(OutputStream os);
	public Writer wrapWriter(Writer w);

	public void reset();
	public void resetBuffer();
	public void addHeader(String name, String value);
	public void clearHeader(String name);
}
