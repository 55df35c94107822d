/*
 * Static helpers for platform services: one returns the first provider that ServiceLoader finds
 * for a service type, and the other logs a throwable at SEVERE on the shared "com.pelmerio"
 * logger.
 */
package com.pelmerio.commons;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;

/**
 * Access to the platform services.
 */
public class Platform {

	/**
	 * @return the first implementation registered with the ServiceLoader, or null
	 */
	public static <T> T getServiceUnchecked(Class<T> serviceClass) {
		Iterator<T> it = ServiceLoader.load(serviceClass).iterator();
		// Providers after the first are ignored, and when none is registered the result is null,
		// so callers must check it.
		return it.hasNext() ? it.next() : null;
	}

	public static void log(Throwable t) {
		java.util.logging.Logger.getLogger("com.pelmerio").log(Level.SEVERE, t.getLocalizedMessage(), t);
	}
}
