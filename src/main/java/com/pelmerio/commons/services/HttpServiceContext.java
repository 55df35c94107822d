/*
 * Per-request view handed to each HttpService. The getters read the user, the properties, the
 * session and request attributes, the URI parts, the headers, the query and the body. The setters
 * build the response status, headers and body. A service reads through the getters, then shapes
 * the response and writes its body through either the output stream or the writer.
 */
package com.pelmerio.commons.services;

import com.pelmerio.commons.security.acl.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Context of an HTTP request, given to the services to read the request and write the response.
 */
public interface HttpServiceContext {

	String getUserDn();
	User getUser();

	String getProperty(String key);
	Map<String, String> getProperties();

	Object getSessionAttribute(String key);
	Map<String, Object> getSessionAttributes();

	Object getRequestAttribute(String name);
	Map<String, Object> getRequestAttributes();
	String getRequestScheme();
	String getRequestHost();
	int getRequestPort();
	String getRequestContextPath();
	String getRequestPath();
	String getUri();
	String getDebugUri();
	Iterator<String> getHeaderNames();
	String getHeader(String name);
	String getQueryString();
	Map<String, String> getQueryParameterMap();
	String getContentType();
	InputStream getInputStream() throws IOException;
	Reader getReader() throws IOException;

	void sendRedirect(String location);
	/**
	 * In the tests a full reset drops the status, the headers and the body written so far, while
	 * resetResponseBuffer drops only the body.
	 */
	void resetResponse();
	void resetResponseBuffer();
	int getResponseStatus();
	void setResponseStatus(int sc);
	boolean containsResponseHeader(String name);
	void clearResponseHeader(String name);
	void setResponseHeader(String name, String value);
	void setResponseIntHeader(String name, int value);
	/**
	 * In the tests the date is emitted in HttpBase's GMT form, so 0 becomes "Thu, 01 Jan 1970
	 * 00:00:00 GMT".
	 */
	void setResponseDateHeader(String name, long date);
	/**
	 * The encoding may be null, in which case the tests show a bare "text/plain" header.
	 */
	void setContentType(String contentType, String characterEncoding);
	void setContentLength(long contentLength);
	OutputStream getOutputStream() throws IOException;
	/**
	 * In the tests, asking for the writer after the output stream, or the reverse, fails with an
	 * error.
	 */
	Writer getWriter() throws IOException;
}
