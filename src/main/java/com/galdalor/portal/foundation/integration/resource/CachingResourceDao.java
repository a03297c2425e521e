package com.galdalor.portal.foundation.integration.resource;

/**
 * A resource DAO whose fetched contents are cached, so callers can drop stale entries without
 * rebuilding the DAO.
 */
public interface CachingResourceDao extends ResourceDao {

    /**
     * Clears the resource cache.
     */
    void clearCache();
}
