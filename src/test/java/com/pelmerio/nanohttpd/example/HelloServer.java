/*
 * Minimal server that answers any URI ending in "/hello" with "Hello " followed by the name query
 * parameter, as UTF-8 text; main starts it on the port given as the first argument, or on 8080.
 */
package com.pelmerio.nanohttpd.example;

import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.nanohttpd.NanoHttpdServer;

/**
 * Example server: /hello?name=Ann answers "Hello Ann".
 * Run it with the port as first argument (else the default port).
 */
public class HelloServer extends NanoHttpdServer {

	public HelloServer(int port) {
		super(port);
	}

	@Override
	protected void initServicesFactories(HttpServiceFactories factories) {
		// Only the end of the URI is tested, so "/x/hello" also matches, and a request without a
		// name answers "Hello null".
		factories.add(uri -> !uri.endsWith("/hello") ? null : new HttpServiceMatcher(context -> {
			context.setContentType("text/plain", "UTF-8");
			context.getWriter().write("Hello " + context.getQueryParameterMap().get("name"));
		}));
	}

	public static void main(String[] args) throws Exception {
		HelloServer server = new HelloServer(args.length>0 ? Integer.parseInt(args[0]) : 8080);
		// Passing false for the daemon flag keeps the listener thread from being a daemon, so the
		// JVM stays up after main returns.
		server.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("Listening on port " + server.getListeningPort());
	}
}
