package com.galdalor.portal.contentservices.business.cache;

import com.galdalor.portal.contentservices.business.exception.DistributedCacheFlushException;

/**
 * Implementations poll for newer publication dates and flush caches; schedule starts polling,
 * shutDown stops it.
 */
public interface DistributedCacheFlushManager {
    /**
     * Schedule automatically clearing distributed cache.
     * 
     * @throws DistributedCacheFlushException Distributed Cache Flush Exception.
     */
    void schedule() throws DistributedCacheFlushException;

    /**
     * Shutting down distributed cache manager
     * 
     * @throws DistributedCacheFlushException Distributed Cache Flush Exception.
     */
    void shutDown() throws DistributedCacheFlushException;
}
