/*
 * Keeps AclSid objects in one named Spring Cache, keyed by their Sid. The cache is obtained from
 * the foundation cache provider once, at construction.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.foundation.business.caching.AclSidCache;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Component;

/**
 * The implementation of the {@link AclSidCache}.
 * 
 */
@Component
public class AclSidCacheImpl implements AclSidCache {

    public static final String ACL_SID_CACHE_NAME = "springAclSidCacheRegion";

    private final Cache cache;

    @Autowired
    public AclSidCacheImpl(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider) {
        // getOrCreateCache is used rather than getCache, which by the provider's contract throws
        // CacheNotFoundException when the name is not configured.
        cache = foundationCacheProvider.getOrCreateCache(ACL_SID_CACHE_NAME);
    }

    @Override
    public void evictFromCache(AclSid aclSid) {
        // Eviction is keyed by the Sid, the same key that putInCache stores under.
        cache.evict(aclSid.getSid());
    }

    @Override
    public AclSid getFromCache(Sid sid) {
        AclSid aclSid = null;
        // No wrapper means there is no entry, and the method returns null.
        Cache.ValueWrapper element = cache.get(sid);
        if (element != null) {
            aclSid = (AclSid) element.get();
        }
        return aclSid;
    }

    @Override
    public void putInCache(AclSid aclSid) {
        // Replaces any entry already stored under the same Sid.
        cache.put(aclSid.getSid(), aclSid);
    }

    @Override
    public void clearCache() {
        // Removes every entry in this cache region.
        cache.clear();
    }
}
