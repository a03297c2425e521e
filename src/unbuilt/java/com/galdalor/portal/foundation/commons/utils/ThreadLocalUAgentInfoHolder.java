package com.galdalor.portal.foundation.commons.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.logging.LogEvents;

/**
 * A thread local storage class for the userAgentInfo objects.
 */
public final class ThreadLocalUAgentInfoHolder {

    /** Instance of STRICT Logger. */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ThreadLocalUAgentInfoHolder.class);

    /**
     * Holds one value per thread. A pooled thread keeps its value until resetUserAgentInfo runs,
     * so each set needs a matching reset.
     */
    private static final ThreadLocal<UserAgentInfo> userAgentInfoHolder = new ThreadLocal<UserAgentInfo>();

    private ThreadLocalUAgentInfoHolder() {

    }

    /**
     * Sets the userAgentInfo object.
     * 
     * @param userAgentInfo
     *            userAgentInfo object to be stored in the holder
     */
    public static void setUserAgentInfoHolder(final UserAgentInfo userAgentInfo) {

        // Null is rejected, so remove is the only way to clear the holder.
        if (userAgentInfo == null) {
            LOGGER.error(LogEvents.ERROR.UAGENTIFO_NOT_NULL);
            throw new FoundationRuntimeException("UserAgentInfo parameter cannot be null");
        }
        userAgentInfoHolder.set(userAgentInfo);
    }

    /**
     * Resets the userAgentInfo thread local holder.
     */
    public static void resetUserAgentInfo() {
        userAgentInfoHolder.remove();
    }

    /**
     * Gets the userAgentInfo stored in the thread local holder.
     * 
     * @return UserAgentInfo
     * @see UserAgentInfo
     */
    public static UserAgentInfo getUserAgentInfo() {
        // Returns null when nothing was set on this thread or after a reset.
        return userAgentInfoHolder.get();
    }

}
