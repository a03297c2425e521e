package com.galdalor.portal.foundation.commons.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.logging.LogEvents;

/**
 * This class is used the store the uAgentInfo for each request to ps locally.
 * i.e for the given thread.
 *
 *
 */
public final class ThreadLocalUAgentInfoHolder {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ThreadLocalUAgentInfoHolder.class);

    private static final ThreadLocal<UserAgentInfo> userAgentInfoHolder = new ThreadLocal<>();

    /**
     * ThreadLocalUAgentInfoHolder constructor.
     */
    private ThreadLocalUAgentInfoHolder() {
        // No Action
    }

    /**
     * This sets the userAgent info holder.
     *
     * @param userAgentInfo the uAgentInfo.
     */
    public static void setUserAgentInfoHolder(UserAgentInfo userAgentInfo) {
        if (userAgentInfo == null) {
            // Null is rejected; to clear the value for the current thread, call resetUserAgentInfo
            // instead.
            LOGGER.error(LogEvents.ERROR.UAGENTIFO_NOT_NULL);
            throw new FoundationRuntimeException("UserAgentInfo parameter cannot be null");
        }
        userAgentInfoHolder.set(userAgentInfo);
    }

    /**
     * This method resets the UserAgentInfo for the current thread.
     */
    public static void resetUserAgentInfo() {
        // On pooled threads, call this at the end of each request so the next request on the same
        // thread does not see a stale value.
        userAgentInfoHolder.remove();
    }

    public static UserAgentInfo getUserAgentInfo() {
        // Returns null when nothing was set on this thread.
        return userAgentInfoHolder.get();
    }
}
