/*
 * Integration tests that start a real server on a free port and call it over HttpURLConnection.
 * TestServer resolves services from the per-test map by path, rewrites "/old/" prefixes and
 * refuses requests that carry X-Deny. Each test fills the map, starts the server and checks the
 * body, status, headers and log output through the send and logged helpers. tearDown removes the
 * log handler and stops the server after every test.
 */
package com.pelmerio.nanohttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.services.HttpTracer;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.services.path.PathRewriter;
import com.pelmerio.nanohttpd.example.HelloServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Test;

public class NanoHttpdServerTest {

	/**
	 * Path-to-service map that TestServer's factory reads; each test fills it before starting the
	 * server.
	 */
	private Map<String, HttpService> services = new HashMap<String, HttpService>();
	private NanoHttpdServer server;
	private HttpURLConnection conn;
	/**
	 * Captures what the "com.pelmerio" logger writes so tests can assert on logged messages.
	 */
	private ByteArrayOutputStream log = new ByteArrayOutputStream();
	private StreamHandler handler = new StreamHandler(log, new SimpleFormatter());

	static {
		// Lets HttpURLConnection send restricted headers such as Host, which
		// serviceReadsTheRequest sets by hand.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	/** Serves the services by path, rewrites /old/x to /x, denies X-Deny */
	class TestServer extends NanoHttpdServer {
		TestServer() {
			// Port 0 lets the system pick a free port, which start then reads back from
			// getListeningPort.
			super(0);
		}
		@Override
		protected void initServicesFactories(HttpServiceFactories factories) {
			factories.add(uri -> {
				HttpService s = services.get(uri.substring(uri.indexOf('/', 7)));
				return s==null ? null : new HttpServiceMatcher(s);
			});
		}
		@Override
		protected PathRewriter createDefaultPathRewriter() {
			return (uri, params) -> {
				params.put("from", uri);
				return uri.replace("/old/", "/");
			};
		}
		@Override
		protected void checkAuthorization(NanoHttpdServiceContext context) {
			if(context.getHeader("X-Deny")!=null) {
				// Thrown before the service runs, so the 403 response carries the text "denied".
				throw new HttpServiceError(403, null, "denied");
			}
		}
	}

	/** Records the headers and what is written through the writer */
	public static class RecordingTracer implements HttpTracerService, HttpTracer {
		/**
		 * Static so the test can reach the trace of the most recent request, since each request
		 * gets a new instance.
		 */
		static StringBuilder last;
		private StringBuilder trace = new StringBuilder();

		public void installTracer(AbstractHttpServiceContext context) {
			// A new tracer per request keeps one request's trace from mixing into another's.
			RecordingTracer t = new RecordingTracer();
			last = t.trace;
			context.setTracer(t);
		}
		public Writer wrapWriter(Writer w) {
			return new FilterWriter(w) {
				@Override
				public void write(String s, int off, int len) throws IOException {
					// Only this overload records, so the expected trace assumes writes arrive
					// through write(String, int, int).
					trace.append(s, off, off+len);
					super.write(s, off, len);
				}
			};
		}
		public void addHeader(String name, String value) { trace.append(name+"="+value+";"); }
		/**
		 * A full response reset clears the trace, so only the final response is recorded.
		 */
		public void reset() { trace.setLength(0); }
		public InputStream wrapInputStream(InputStream is) { return is; }
		public Reader wrapReader(Reader r) { return r; }
		public OutputStream wrapOutputStream(OutputStream os) { return os; }
		public void resetBuffer() { }
		public void clearHeader(String name) { }
	}

	@After
	public void tearDown() {
		// The handler is removed so logging from one test does not leak into the next.
		Logger.getLogger("com.pelmerio").removeHandler(handler);
		server.stop();
	}

	private String start(NanoHttpdServer s) throws IOException {
		Logger.getLogger("com.pelmerio").addHandler(handler);
		server = s;
		s.start();
		return "http://localhost:" + s.getListeningPort();
	}

	/** A GET, or a POST of the body, with the header name/value pairs: returns the response body */
	private String send(String path, byte[] body, String... headers) throws IOException {
		conn = (HttpURLConnection)new URL("http://localhost:" + server.getListeningPort() + path).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay visible.
		conn.setInstanceFollowRedirects(false);
		for(int i=0; i<headers.length; i+=2) {
			conn.setRequestProperty(headers[i], headers[i+1]);
		}
		if(body!=null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body);
		}
		// At 400 and above getInputStream throws, so the error body is read from the error stream
		// instead.
		Scanner s = new Scanner(conn.getResponseCode()<400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8");
		// The \A delimiter makes next return the whole stream, and an empty body gives "".
		return s.useDelimiter("\\A").hasNext() ? s.next() : "";
	}

	private boolean logged(String message) {
		// StreamHandler buffers its output, so it must be flushed before the captured bytes are
		// inspected.
		handler.flush();
		return log.toString().contains(message);
	}

	@Test
	public void helloServerStartsAndServes() throws Exception {
		start(new HelloServer(0));
		// The percent-encoded UTF-8 bytes of the query must decode back to the same name.
		assertEquals("Hello Zo\u00eb", send("/hello?name=Zo%C3%AB", null));
		assertEquals("text/plain; charset=UTF-8", conn.getContentType());
	}

	@Test
	public void serviceReadsTheRequest() throws Exception {
		services.put("/req", c -> {
			c.getSessionAttributes().put("n", "seen");
			c.getWriter().write(c.getRequestScheme()+" "+c.getRequestHost()+" "+c.getRequestPort()+" "+c.getRequestPath()
					+" "+c.getHeader("X-H")+" "+c.getQueryString()+" "+c.getQueryParameterMap().get("a")+" "+c.getContentType()
					+" "+new Scanner(c.getInputStream()).next()+" "+c.getSessionAttribute("n")+" "+(c.getUser()==UserImpl.ANONYMOUS_USER));
		});
		services.put("/s", c -> c.getWriter().write(c.getRequestHost()+" "+c.getSessionAttribute("n")));
		String url = start(new TestServer());
		assertEquals(url.replace(':', ' ').replace("//", "")+" /req hv a=1 1 text/plain hi seen true",
				send("/req?a=1", "hi".getBytes(), "X-H", "hv", "Content-Type", "text/plain"));
		// The Host header set by hand is what the service sees, and the attribute stored in the
		// session by the first request is absent here.
		assertEquals("h null", send("/s", null, "Host", "h"));
	}

	@Test
	public void authorizationErrorIsSentAndLogged() throws Exception {
		services.put("/x", c -> c.getWriter().write("x"));
		start(new TestServer());
		assertEquals("denied", send("/x", null, "X-Deny", "1"));
		assertEquals(403, conn.getResponseCode());
		// The log line must carry the exception message, which shows that authorization failures
		// are logged as well as sent.
		assertTrue(logged("Exception=denied"));
	}

	@Test
	public void notFoundElseServiceErrorStatusElse500AllLogged() throws Exception {
		services.put("/busy", c -> {
			c.getWriter().write("partial");
			throw new HttpServiceError(409, null, "busy");
		});
		services.put("/fail", c -> {
			c.getOutputStream().write('p');
			throw new IllegalStateException("broken");
		});
		String url = start(new TestServer());
		// The 404 body quotes the absolute URI, so it contains the server's own URL.
		assertEquals("Service not found: "+url+"/none", send("/none", null));
		assertEquals(404, conn.getResponseCode());
		assertTrue(logged("URI="+url+"/none, Service not found"));
		assertEquals("busy", send("/busy", null));
		assertEquals(409, conn.getResponseCode());
		// The 'p' already written is gone, because emitException resets the response before
		// writing "broken".
		assertEquals("broken", send("/fail", null));
		assertEquals(500, conn.getResponseCode());
		assertTrue(logged("Exception=broken"));
	}

	@Test
	public void rewriterChangesTheUriAndSetsAttributes() throws Exception {
		services.put("/attr", c -> c.getWriter().write(String.valueOf(c.getRequestAttribute("from"))));
		String url = start(new TestServer());
		// The service reached through the rewritten path still sees the pre-rewrite URI in the
		// "from" attribute.
		assertEquals(url+"/old/attr", send("/old/attr", null));
	}

	@Test
	public void responseControls() throws Exception {
		services.put("/ctl", c -> {
			c.setResponseHeader("X-Gone", "1");
			c.getOutputStream().write('x');
			// Drops X-Gone, the 'x' byte and the status written so far.
			c.resetResponse();
			c.setResponseStatus(201);
			c.setResponseIntHeader("X-N", 5);
			c.setResponseDateHeader("X-D", 0);
			Writer w = c.getWriter();
			w.write("lost");
			w.flush();
			// Drops "lost" even though it was flushed, because the body is still only in the
			// buffer.
			c.resetResponseBuffer();
			c.getOutputStream().write("kept".getBytes());
		});
		services.put("/go", c -> c.sendRedirect("/there"));
		start(new TestServer());
		assertEquals("kept", send("/ctl", null));
		assertEquals(201, conn.getResponseCode());
		assertNull(conn.getHeaderField("X-Gone"));
		assertEquals("5", conn.getHeaderField("X-N"));
		// A date header of 0 must come out as the epoch in GMT.
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", conn.getHeaderField("X-D"));
		// The service set no Cache-Control, so the default header is expected.
		assertEquals("no-cache", conn.getHeaderField("Cache-Control"));
		send("/go", null);
		assertEquals(302, conn.getResponseCode());
		assertEquals("/there", conn.getHeaderField("Location"));
	}

	@Test
	public void writerAndOutputStreamExcludeEachOther() throws Exception {
		services.put("/stream", c -> {
			c.getOutputStream();
			c.getWriter();
		});
		services.put("/writer", c -> {
			c.getWriter();
			c.getOutputStream();
		});
		start(new TestServer());
		// Each message names the kind of output already in use, so the body shows which order was
		// rejected.
		assertEquals("Cannot get a writer while an output stream is used", send("/stream", null));
		assertEquals("Cannot get an output stream while a writer is used", send("/writer", null));
	}

	@Test
	public void readerUsesTheRequestCharsetElseIso88591() throws Exception {
		services.put("/echo", c -> {
			c.setContentType("text/plain", "UTF-8");
			c.getWriter().write(new Scanner(c.getReader()).next());
		});
		start(new TestServer());
		byte[] body = "Zo\u00eb".getBytes("UTF-8");
		assertEquals("Zo\u00eb", send("/echo", body, "Content-Type", "text/plain; charset=UTF-8"));
		// Without a charset the body is decoded as ISO-8859-1, so the two UTF-8 bytes of the last
		// letter become two separate characters.
		assertEquals("Zo\u00c3\u00ab", send("/echo", body, "Content-Type", "text/plain"));
	}

	@Test
	public void tracerSeesHeadersAndEachWriteOnce() throws Exception {
		services.put("/t", c -> {
			c.setContentType("text/plain", null);
			c.getWriter().write("a");
			c.getWriter().write("b");
		});
		start(new TestServer());
		send("/t", null);
		// Headers come before the body, Cache-Control is added after the service's own headers,
		// and the two getWriter calls record "a" and "b" once each, which rules out a second
		// wrapping.
		assertEquals("Content-Type=text/plain;Cache-Control=no-cache;ab", RecordingTracer.last.toString());
	}
}
