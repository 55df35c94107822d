/*
 * Dispatches each HTTP request received by the underlying NanoHTTPDEx server to a registered
 * Pelmerio service. serve builds a per-request NanoHttpdServiceContext, installs an optional
 * tracer, pushes the context onto AbstractHttpServiceContext, runs the authorization hook and then
 * executeRequest, which rewrites the URI and looks up a matching service in the factories. The
 * factories and the path rewriter are built together and lazily on first use by resetServices;
 * subclasses fill them through initServicesFactories and createDefaultPathRewriter. Any throwable
 * is logged and written into the response by the context, and the context is always closed before
 * its response is returned.
 */
package com.pelmerio.nanohttpd;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServerContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.services.HttpServiceMatcher;
import com.pelmerio.commons.services.HttpTracerService;
import com.pelmerio.commons.services.path.PathRewriter;

import java.io.IOException;

/**
 * Basic server implementation for servers using the Pelmerio services.
 * <p>
 * This class implements the main entry point, calling the services declared in the
 * server.
 * </p>
 */
public abstract class NanoHttpdServer extends NanoHTTPDEx  {
	
    /**
     * Looked up once per server instance and may be null, in which case serve installs no tracer.
     */
    private HttpTracerService tracerService = Platform.getServiceUnchecked(HttpTracerService.class);
    /**
     * Declared volatile so that the double-checked lazy initialization in getServiceFactories
     * publishes a fully built instance to other request threads.
     */
    private volatile HttpServiceFactories factories;
    private PathRewriter rewriter;
    
    /**
     * Creates a server with the default port
     */
    public NanoHttpdServer() {
    }
    
    /**
     * Creates a server on the specified port
     * @param port
     */
    public NanoHttpdServer(int port) {
        super(port);
    }

    /**
     * Return the server context.
     * This is passed to the service context created for each HTTP request.
     */
    public HttpServerContext getServerContext() {
    	// Default implementation
    	return null;
    }

    /**
     * Get the logger to use
     * @return a logger
     */
    public Logger getLogger() {
    	return CommonsLogger.STANDARD;
    }

    /**
     * Retrieve the service associated with the server
     * @return a Pelmerio service
     */
    public HttpServiceFactories getServiceFactories() {
    	// The unsynchronized read handles the common case once services exist, and the second
    	// check under the lock stops concurrent first requests from building services twice.
    	if(factories==null) {
    		synchronized (this) {
        		if(factories==null) {
            		resetServices();
        		}
			}
    	}
        return factories;
    }
    public void setServiceFactories(HttpServiceFactories factories) {
    	this.factories = factories;
    }
    
    /**
     * This function is called to set the services when they are first requested
     * You can override this function to change the services
     */
    public void resetServices() {
        // Filled in a local variable and published last, so other threads never see the factories
        // before initServicesFactories has run and the rewriter is set.
        HttpServiceFactories factories = new HttpServiceFactories();
        initServicesFactories(factories);

        // And setup the path rewriter
        setPathRewriter(createDefaultPathRewriter());

        setServiceFactories(factories);
    }
    protected void initServicesFactories(HttpServiceFactories factories) {
    	// Intended for override
    }
    protected PathRewriter createDefaultPathRewriter() {
    	return null;
    }
    public PathRewriter getPathRewriter() {
    	// Called for its side effect: on first use it triggers resetServices, which is what
    	// creates the rewriter.
    	getServiceFactories();
    	return rewriter;
    }
    public void setPathRewriter(PathRewriter rewriter) {
    	this.rewriter = rewriter;
    }

    /**
     * This is the entry point of the Pelmerio service.
     */
	@Override
	public Response serve(IHTTPSession session) {
		
		// Created outside the try so that the catch and finally blocks can use it; if creation
		// itself throws, the exception leaves serve uncaught.
		NanoHttpdServiceContext context = createServiceContext(session);
		try {
			// Install a tracer, if enabled
			if(tracerService!=null) {
				tracerService.installTracer(context);
			}
			
			// The pop in the inner finally runs even when authorization or the service throws, so
			// the push is undone before the outer catch emits the error.
			AbstractHttpServiceContext.push(context);
			try {
				String uri = context.getUri();
				
				// Then, we check the authorizations
				checkAuthorization(context);
				
				executeRequest(session, context, uri);
			} finally {
				AbstractHttpServiceContext.pop();
			}
		} catch(Throwable ex) {
			// Because Throwable is caught, errors are also reported through the context instead of
			// escaping; a failure while writing the error is only logged.
			if(getLogger().isErrorEnabled()) {
				getLogger().e("HTTPD: URI={0}, Exception={1}", context.getUri(), ex.getLocalizedMessage());
			}
			try {
				context.emitException(ex);
			} catch (IOException e) {
				Platform.log(e);
			}
		} finally {
			context.close();
		}
		
		// In all cases, we just return the underlying context
		return context.getResponse();
	}
	
	// Intended for override
	public void executeRequest(final IHTTPSession session, NanoHttpdServiceContext context, String uri) throws Exception {
        // Override the URL
        PathRewriter rewriter = getPathRewriter();
        // Parameters that the rewriter extracts from the path are stored as session attributes,
        // where NanoHttpdServiceContext.getRequestAttribute reads them back.
        if(rewriter!=null) {
            uri = rewriter.rewrite(uri, new PathRewriter.RequestParams() {
                @Override
                public void put(String key, Object value) {
                    session.getAttributes().put(key, value);
                }
            });
        }

		// A null match means no service handles the rewritten URI, and it becomes a not-found
		// error that serve's catch turns into the response.
		HttpServiceMatcher matcher = getServiceFactories().match(uri);
		if(matcher!=null) {
	        if(getLogger().isInfoEnabled()) {
	        	getLogger().i("HTTPD: URI={0}, Matcher={1}", uri, matcher!=null ? matcher.getService().getClass().toString() : "<null>");
	        }
	        getServiceFactories().service(context, matcher);
		} else {
	        if(getLogger().isErrorEnabled()) {
	        	getLogger().e("HTTPD: URI={0}, Service not found", uri);
	        }
			throw HttpServiceError.errorNotFound(null, uri);
		}
	}
	
	// Intended for override
	protected void checkAuthorization(NanoHttpdServiceContext context) {
		// Default implementation does nothing
	}
	  
	/**
	 * Override point for supplying another context class; the result of getServerContext, null by
	 * default, is passed through.
	 */
	protected NanoHttpdServiceContext createServiceContext(IHTTPSession session) {
		return new NanoHttpdServiceContext(getServerContext(), session);
	}
}
