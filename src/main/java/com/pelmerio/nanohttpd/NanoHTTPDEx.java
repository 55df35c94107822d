/*
 * Adapts NanoHTTPD to a richer request and response model. The overriding serve reads the whole
 * body up front and wraps the session with an absolute URI, a re-readable body and a per-request
 * attribute map. It then calls the abstract serve and turns the buffered Response into a
 * fixed-length NanoHTTPD response. Status codes that NanoHTTPD has no enum entry for still go out
 * with their number.
 */
package com.pelmerio.nanohttpd;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * NanoHTTPD server handing its subclasses a session with the absolute URI, the body and
 * the attributes of the request, and a response that buffers its body.
 */
public abstract class NanoHTTPDEx extends NanoHTTPD {

	public interface IHTTPSession {
		/** The absolute URL of the request, without the query */
		String getUri();
		Method getMethod();
		Map<String, String> getHeaders();
		String getQueryParameterString();
		Map<String, String> getParms();
		/** The request body, ending at its Content-Length */
		InputStream getInputStream();
		Map<String, Object> getAttributes();
	}

	/**
	 * Mutable response that buffers status, headers, MIME type and body in memory until serve
	 * converts it.
	 */
	public static class Response {

		private int status = 200;
		/**
		 * The case-insensitive ordering makes "content-type" and "Content-Type" the same key, so a
		 * later set replaces the earlier value.
		 */
		private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		private String mimeType;
		/**
		 * -1 means no length was declared, and the size of the body buffer is used instead.
		 */
		private long contentLength = -1;
		private ByteArrayOutputStream body = new ByteArrayOutputStream();

		public Response(IHTTPSession session, String mimeType) {
			this.mimeType = mimeType;
		}

		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public void setHeader(String name, String value) {
			headers.put(name, value);
		}
		public boolean containsHeader(String name) {
			return headers.containsKey(name);
		}
		public void clearHeader(String name) {
			headers.remove(name);
		}
		public String getMimeType() {
			return mimeType;
		}
		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		public void setContentLength(long contentLength) {
			this.contentLength = contentLength;
		}
		public OutputStream getOutputStream() {
			return body;
		}
		/**
		 * Returns the response to its freshly built state, except that the MIME type becomes null
		 * instead of the value given to the constructor.
		 */
		public void reset() throws IOException {
			status = 200;
			headers.clear();
			mimeType = null;
			contentLength = -1;
			resetBuffer();
		}
		public void resetBuffer() throws IOException {
			body.reset();
		}
	}

	public NanoHTTPDEx() {
		// Default port 8080.
		this(8080);
	}

	public NanoHTTPDEx(int port) {
		super(port);
	}

	public abstract Response serve(IHTTPSession session);

	@Override
	public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
		// The lower-case key matches NanoHTTPD's header map, whose names are stored in lower case.
		String length = session.getHeaders().get("content-length");
		// Without Content-Length the body is treated as empty, so a request that sends no body
		// reads zero bytes.
		final byte[] content = new byte[length!=null ? Integer.parseInt(length) : 0];
		try {
			// readFully blocks until the declared number of bytes arrives; a stream that ends
			// early raises an IOException, which becomes a 400 carrying the exception message.
			new DataInputStream(session.getInputStream()).readFully(content);
		} catch(IOException ex) {
			return newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, MIME_PLAINTEXT, ex.getLocalizedMessage());
		}
		// One map per request, shared by every call to getAttributes on this session.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		Response r = serve(new IHTTPSession() {
			@Override
			public String getUri() {
				return "http://" + session.getHeaders().get("host") + session.getUri();
			}
			@Override
			public Method getMethod() {
				return session.getMethod();
			}
			@Override
			public Map<String, String> getHeaders() {
				return session.getHeaders();
			}
			@Override
			public String getQueryParameterString() {
				return session.getQueryParameterString();
			}
			@Override
			@SuppressWarnings("deprecation")
			public Map<String, String> getParms() {
				return session.getParms();
			}
			@Override
			public InputStream getInputStream() {
				// A fresh stream over the same bytes on each call lets the body be read more than
				// once.
				return new ByteArrayInputStream(content);
			}
			@Override
			public Map<String, Object> getAttributes() {
				return attributes;
			}
		});
		// The buffered response is read only after the subclass's serve has returned, so all later
		// writes to it are ignored.
		final int code = r.getStatus();
		NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.lookup(code);
		if(status==null) {
			// For a code that NanoHTTPD's lookup returns null for, this status keeps the number
			// and uses the number plus a space as its description.
			status = new NanoHTTPD.Response.IStatus() {
				@Override
				public String getDescription() {
					return code + " ";
				}
				@Override
				public int getRequestStatus() {
					return code;
				}
			};
		}
		byte[] bytes = r.body.toByteArray();
		// A declared length overrides the buffer size; for example, with 4 body bytes and a length
		// of 2 set, 2 is sent.
		NanoHTTPD.Response res = newFixedLengthResponse(status, r.getMimeType(), new ByteArrayInputStream(bytes), r.contentLength>=0 ? r.contentLength : bytes.length);
		// Headers are copied after creation under the names they were set with; Content-Type and
		// Content-Length come from the arguments above.
		for(Map.Entry<String, String> e: r.headers.entrySet()) {
			res.addHeader(e.getKey(), e.getValue());
		}
		return res;
	}
}
