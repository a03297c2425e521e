package com.galdalor.portal.foundation.presentation.util;

import org.slf4j.MDC;

/**
 * Puts the name of the portal being served into the logging context, so log lines can show it.
 */
public final class MDCUtils {

    /**
     * The key of the portal name in the logging context.
     */
    public static final String APPLICATION_KEY = "application";

    private MDCUtils() {
    }

    /**
     * @param portalName the portal served by the current request
     */
    public static void insertIntoMDC(final String portalName) {
        // The MDC is per thread, so on a pooled thread the name stays for the next request unless
        // clearMDC runs.
        MDC.put(APPLICATION_KEY, portalName);
    }

    /**
     * Clears the logging context of the current thread.
     */
    public static void clearMDC() {
        // Removes every key of the thread, not only the application key.
        MDC.clear();
    }
}
