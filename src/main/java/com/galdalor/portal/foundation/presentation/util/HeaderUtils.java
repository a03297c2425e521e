package com.galdalor.portal.foundation.presentation.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets the HTTP caching headers of a response.
 */
public final class HeaderUtils {

    private static final String CACHE_CONTROL = "Cache-Control";

    private static final String EXPIRES = "Expires";

    private static final String PRAGMA = "Pragma";

    private HeaderUtils() {
    }

    /**
     * Lets clients cache the response for the given number of seconds, or forbids caching.
     *
     * @param response the response
     * @param cacheable whether the response may be cached
     * @param expiryTimeInSeconds how long it may be cached
     */
    public static void setCacheHeaders(final HttpServletResponse response, final boolean cacheable,
            final int expiryTimeInSeconds) {
        if (cacheable) {
            response.setHeader(CACHE_CONTROL, "max-age=" + expiryTimeInSeconds);
            // 1000L forces long arithmetic; with int, anything over 2,147,483 seconds (about 24.8
            // days) would overflow. For example, 86400 adds 86,400,000 ms.
            response.setDateHeader(EXPIRES, System.currentTimeMillis() + expiryTimeInSeconds * 1000L);
        } else {
            response.setHeader(CACHE_CONTROL, "no-cache");
            response.setDateHeader(EXPIRES, 0);
            response.setHeader(PRAGMA, "No-cache");
        }
    }
}
