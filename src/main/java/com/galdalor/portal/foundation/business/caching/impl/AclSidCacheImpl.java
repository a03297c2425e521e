package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.foundation.business.caching.AclSidCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link AclSidCache}
 */
@Component
public class AclSidCacheImpl implements AclSidCache {

    private static final String ACL_SID_CACHE_NAME = "springAclSidCacheRegion";

    private final Cache cache;

    @Autowired
    public AclSidCacheImpl(@Qualifier("backbaseCacheManager") BackbaseCacheManager backbaseCacheManager) {
        // The cache region is fetched once at construction. The rest of the class assumes it is
        // not null.
        this.cache = backbaseCacheManager.getCache(ACL_SID_CACHE_NAME);
    }

    @Override
    public void evictFromCache(AclSid aclSid) {
        // Keyed by the Sid, the same key that putInCache stores under.
        cache.evict(aclSid.getSid());
    }

    /**
     * @return The cached AclSid for the given Sid, null otherwise
     */
    @Override
    public AclSid getFromCache(Sid pSid) {
        // Returns null both on a miss and when the cached value is null.
        AclSid aclSid = null;

        Cache.ValueWrapper element = cache.get(pSid);
        if (element != null) {
            aclSid = (AclSid) element.get();
        }

        return aclSid;
    }

    @Override
    public void putInCache(AclSid aclSid) {
        cache.put(aclSid.getSid(), aclSid);
    }

    /**
     * Removes all entries from the cache.
     */
    @Override
    public void clearCache() {
        cache.clear();
    }
}
