package com.galdalor.portal.foundation.presentation.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Gives access to the HTTP request that the current thread is serving.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Returns the request bound to the current thread by Spring's dispatcher or request listener.
     *
     * @return the current request
     * @throws IllegalStateException if the thread serves no request
     */
    public static HttpServletRequest getCurrentRequest() {
        // Throws IllegalStateException rather than returning null when no request is bound; the
        // cast assumes servlet request attributes.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
