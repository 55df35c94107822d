package com.pelmerio.commons;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;

/**
 * Access to the platform services.
 */
public class Platform {

	/**
	 * Get the first implementation of a service registered with the ServiceLoader.
	 * @return the service, or null when none is registered
	 */
	public static <T> T getServiceUnchecked(Class<T> serviceClass) {
		Iterator<T> it = ServiceLoader.load(serviceClass).iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * Log an exception
	 */
	public static void log(Throwable t) {
		java.util.logging.Logger.getLogger("com.pelmerio").log(Level.SEVERE, t.getLocalizedMessage(), t);
	}
}
