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

	public String getUserDn();
	public User getUser();

	public String getProperty(String key);
	public Map<String, String> getProperties();

	public Object getSessionAttribute(String key);
	public Map<String, Object> getSessionAttributes();

	//
	// Request
	//
	public Object getRequestAttribute(String name);
	public Map<String, Object> getRequestAttributes();
	public String getRequestScheme();
	public String getRequestHost();
	public int getRequestPort();
	public String getRequestContextPath();
	public String getRequestPath();
	public String getUri();
	public String getDebugUri();
	public Iterator<String> getHeaderNames();
	public String getHeader(String name);
	public String getQueryString();
	public Map<String, String> getQueryParameterMap();
	public String getContentType();
	public InputStream getInputStream() throws IOException;
	public Reader getReader() throws IOException;

	//
	// Response
	//
	public void sendRedirect(String location);
	public void resetResponse();
	public void resetResponseBuffer();
	public int getResponseStatus();
	public void setResponseStatus(int sc);
	public boolean containsResponseHeader(String name);
	public void clearResponseHeader(String name);
	public void setResponseHeader(String name, String value);
	public void setResponseIntHeader(String name, int value);
	public void setResponseDateHeader(String name, long date);
	public void setContentType(String contentType, String characterEncoding);
	public void setContentLength(long contentLength);
	public OutputStream getOutputStream() throws IOException;
	public Writer getWriter() throws IOException;
}
