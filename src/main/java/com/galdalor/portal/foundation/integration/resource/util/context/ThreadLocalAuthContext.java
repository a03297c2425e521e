/*
 * Keeps one Authorization header string per thread in a static ThreadLocal, so each thread sets,
 * reads and clears only its own value.
 */
package com.galdalor.portal.foundation.integration.resource.util.context;

/**
 * Holds the Authorization header in a thread-local context.
 */

public class ThreadLocalAuthContext {
	
	private static final ThreadLocal<String> authHeaderHolder = new ThreadLocal<>();
	
	private ThreadLocalAuthContext() {
	}

	public static void clearAuthHeader() {
    	authHeaderHolder.remove();
    }
	
    public static void setAuthHeader(String authHeader) {
    	authHeaderHolder.set(authHeader);
    }
    
    /**
     * Returns null if this thread never set a header or has cleared it.
     */
    public static String getAuthHeader() {
		return authHeaderHolder.get();
	}
}
