/*
 * Adapts one NanoHTTPDEx session and its Response to the AbstractHttpServiceContext contract used
 * by Pelmerio services. Request data such as headers, query parameters, attributes and body is
 * read straight from the session, while the scheme, host, port and path are parsed out of the URI
 * captured at construction. Response calls are applied to the Response object and, when a tracer
 * is installed, mirrored to it so the trace records the same headers and body. The body is written
 * through either an output stream or a writer, never both, and the reset methods drop the cached
 * one so the choice can be made again.
 */
package com.pelmerio.nanohttpd;

import com.pelmerio.commons.httpclnt.HttpBase;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.nanohttpd.NanoHTTPDEx.IHTTPSession;
import com.pelmerio.nanohttpd.NanoHTTPDEx.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link HttpServiceContext} implementation for Nano HTTP Server
 *
 */
public class NanoHttpdServiceContext extends AbstractHttpServiceContext {

	/**
	 * Created empty with each context, so its values live only as long as this context.
	 */
	private Map<String,Object> sessionAttributes = new HashMap<String, Object>();
	
    private IHTTPSession httpdSession;
    private String uri;
    private Map<String,String> properties = new HashMap<String,String>();
    private Response response;
    /**
     * This field and responseWriter cache the body sink; getOutputStream and getWriter keep at
     * most one of them non-null.
     */
    private OutputStream responseStream;
    private Writer responseWriter;

	public NanoHttpdServiceContext(HttpServerContext applicationContext, IHTTPSession httpdSession) {
		super(applicationContext);
		this.httpdSession = httpdSession;
		this.uri = httpdSession.getUri();
		// The Response exists from the start, so status and headers can be set before any body is
		// requested, and serve can return it even after an error.
		this.response = new Response(httpdSession, null);
	}

	public IHTTPSession getHttpdSession() {
		return httpdSession;
	}

	//
	// HTTP Service methods
	//
	@Override
	public String getUserDn() {
		return "anonymous";
	}
	@Override
	public User getUser() {
		return UserImpl.ANONYMOUS_USER;
	}
	
	public Response getResponse() {
		return response;
	}

	@Override
	public String getProperty(String key) {
		return (properties!=null ? properties.get(key) : null);
	}

	@Override
	public Map<String, String> getProperties() {
		if(properties==null) {
			properties = new HashMap<String,String>();
		}
		return properties;
	}

	@Override
	public Object getSessionAttribute(String key) {
		return sessionAttributes.get(key);
	}
	@Override
	public Map<String, Object> getSessionAttributes() {
		return sessionAttributes;
	}
	@Override
	protected String getBaseResourceDir() {
		return "pelmerio";
	}

	//
	// Servlet request methods
	//
	@Override
	public Object getRequestAttribute(String name) {
		return httpdSession.getAttributes().get(name);
	}
	@Override
	public Map<String, Object> getRequestAttributes() {
		return httpdSession.getAttributes();
	}
	@Override
	public String getRequestScheme() {
		int pos = uri.indexOf(':');
		if(pos>=0) {
			return uri.substring(0,pos);
		}
		return "";
	}
	@Override
	public String getRequestHost() {
		String s = getHostAndPort();
		// For example, an authority of "h:8443" yields "h", and one without a colon is returned
		// whole.
		int pos = s.indexOf(':');
		if(pos>=0) {
			return s.substring(0,pos);
		}
		return s;
	}
	@Override
	public int getRequestPort() {
		String s = getHostAndPort();
		// For "h:8443" this returns 8443, and a non-numeric port makes Integer.parseInt throw
		// NumberFormatException; without an explicit port, the default follows the scheme: 443 for
		// https and 80 otherwise.
		int pos = s.indexOf(':');
		if(pos>=0) {
			return Integer.parseInt(s.substring(pos+1));
		}
		if(uri.startsWith("https://")) {
			return 443;
		}
		return 80;
	}
	private String getHostAndPort() {
		int pos = uri.indexOf("//");
		if(pos>=0) {
			int end = uri.indexOf('/',pos+2);
			if(end>=0) {
				return uri.substring(pos+2,end);
			}
		}
		return "";
	}
	@Override
	public String getRequestContextPath() {
		return "";
	}
	@Override
	public String getRequestPath() {
		int pos = uri.indexOf("//");
		if(pos>=0) {
			int end = uri.indexOf('/',pos+2);
			if(end>=0) {
				return uri.substring(end);
			}
		}
		return "";
	}
	@Override
	protected String getRequestMethod() {
		return httpdSession.getMethod().toString();
	}
	@Override
	public String getUri() {
		return uri;
	}
	@Override
	public String getDebugUri() {
		return httpdSession.getUri();
	}
	@Override
	public Iterator<String> getHeaderNames() {
		return httpdSession.getHeaders().keySet().iterator();
	}
	@Override
	public String getHeader(String name) {
		// The name is lowercased before lookup, matching the lower-case "content-type" key used by
		// getContentType and findCharsetEncoding.
		return httpdSession.getHeaders().get(name.toLowerCase());
	}
	@Override
	public String getQueryString() {
		return httpdSession.getQueryParameterString();
	}
	@Override
	public Map<String, String> getQueryParameterMap() {
		return httpdSession.getParms();
	}
	@Override
	public String getContentType() {
		return httpdSession.getHeaders().get("content-type");
	}
	@Override
	public InputStream getInputStream() throws IOException {
		InputStream is = httpdSession.getInputStream();
		// When a tracer is installed, the body is read through its wrapper so the trace captures
		// it; getReader follows the same rule.
		if(getTracer()!=null) {
			return getTracer().wrapInputStream(is);
		}
		return is;
	}
	@Override
	public Reader getReader() throws IOException {
		String enc = findCharsetEncoding();
		Reader r = new InputStreamReader(httpdSession.getInputStream(),enc);
		if(getTracer()!=null) {
			return getTracer().wrapReader(r);
		}
		return r;
	}
	private String findCharsetEncoding() {
		String ct = httpdSession.getHeaders().get("content-type");
		return parseCharsetEncoding(ct);
	}
	/**
	 * Only the first parameter after ';' is examined, so "text/html; charset=UTF-8" yields
	 * "UTF-8", while "text/html; q=1; charset=UTF-8", a null type or an empty type falls back to
	 * ISO-8859-1.
	 */
	private String parseCharsetEncoding(String ct) {
		if(StringUtil.isNotEmpty(ct)) {
			int pos = ct.indexOf(';');
			if(pos>=0) {
				String params = ct.substring(pos+1).trim();
				if(StringUtil.startsWithIgnoreCase(params, "charset=")) {
					return params.substring(8);
				}
			}
		}
		return "ISO-8859-1";
	}
	
	@Override
	public void sendRedirect(String location) {
		// Only the status and the Location header change; any body already written stays in the
		// response.
		response.setStatus(302);
		response.setHeader("Location", location);
	}
	@Override
	public void resetResponse() {
		try {
			// The cached stream and writer are dropped along with the response, so the next body
			// call may choose either kind again and gets a fresh sink from
			// response.getOutputStream.
			response.reset();
			responseStream = null;
			responseWriter = null;
			if(getTracer()!=null) {
				getTracer().reset();
			}
		} catch(IOException ex) {
	        // There is no throws clause, so the IOException is rethrown as an HttpServiceError
	        // carrying a 500 status.
	        throw HttpServiceError.error500(ex, "Error while reseting the buffer");
		}
	}
	@Override
	public void resetResponseBuffer() {
		try {
			response.resetBuffer();
			responseStream = null;
			responseWriter = null;
			if(getTracer()!=null) {
				getTracer().resetBuffer();
			}
		} catch(IOException ex) {
	        throw HttpServiceError.error500(ex, "Error while reseting the buffer");
		}
	}
	@Override
	public int getResponseStatus() {
		return response.getStatus();
	}
	@Override
	public void setResponseStatus(int sc) {
		response.setStatus(sc);
	}
	@Override
	public boolean containsResponseHeader(String name) {
		return response.containsHeader(name);
	}
	@Override
	public void clearResponseHeader(String name) {
		response.clearHeader(name);
		if(getTracer()!=null) {
			getTracer().clearHeader(name);
		}
	}
	@Override
	public void setResponseHeader(String name, String value) {
		response.setHeader(name, value);
		if(getTracer()!=null) {
			getTracer().addHeader(name, value);
		}
	}
	@Override
	public void setResponseIntHeader(String name, int value) {
		response.setHeader(name, Integer.toString(value));
		if(getTracer()!=null) {
			getTracer().addHeader(name, Integer.toString(value));
		}
	}
	@Override
	public void setResponseDateHeader(String name, long date) {
		response.setHeader(name, HttpBase.formatDateHeader(date));
		if(getTracer()!=null) {
			getTracer().addHeader(name, HttpBase.formatDateHeader(date));
		}
	}
	@Override
	public void setContentType(String contentType, String characterEncoding) {
		if(StringUtil.isNotEmpty(characterEncoding)) {
			// The encoding is appended as a charset parameter, so ("text/html", "UTF-8") becomes
			// "text/html; charset=UTF-8", which getWriter later parses back to choose the writer's
			// encoding.
			contentType = contentType + "; charset=" + characterEncoding;
		}
		response.setMimeType(contentType);
		if(getTracer()!=null) {
			getTracer().addHeader("Content-Type", contentType);
		}
	}
	@Override
	public void setContentLength(long contentLength) {
		response.setContentLength(contentLength);
		if(getTracer()!=null) {
			getTracer().addHeader("Content-Length", Long.toString(contentLength));
		}
	}
	@Override
	public OutputStream getOutputStream() throws IOException {
		// Mixing is refused in both directions, and this check runs before any cache headers are
		// emitted.
		if(responseWriter!=null) {
			throw new IOException("Cannot get an output stream while a writer is used");
		}
		
		// Runs on every call, not only the first one that creates the stream.
		emitDefaultCacheHeaders();
		
		if(responseStream==null) {
			responseStream = response.getOutputStream();
			if(getTracer()!=null) {
				// The wrapped stream is what gets cached, so later calls return the same traced
				// stream.
				responseStream = getTracer().wrapOutputStream(responseStream);
			}
		}
		return responseStream;
	}
	@Override
	public Writer getWriter() throws IOException {
		if(responseStream!=null) {
			throw new IOException("Cannot get a writer while an output stream is used");
		}
		
		emitDefaultCacheHeaders();
		
		if(responseWriter==null) {
			// The encoding comes from the MIME type set by setContentType, so that method must run
			// before the first getWriter call to get a charset other than the ISO-8859-1 fallback.
			String enc = parseCharsetEncoding(response.getMimeType());
			responseWriter = new OutputStreamWriter(response.getOutputStream(),enc);
			if(getTracer()!=null) {
				responseWriter = getTracer().wrapWriter(responseWriter);
			}
		}
		return responseWriter;
	}
}
