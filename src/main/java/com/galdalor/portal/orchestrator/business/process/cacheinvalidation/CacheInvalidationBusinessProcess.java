package com.galdalor.portal.orchestrator.business.process.cacheinvalidation;

/**
 * Interface for cache invalidation operations.
 *
 */
public interface CacheInvalidationBusinessProcess {

    /**
     * Invalidates the caches.
     */
    void invalidate();

}
