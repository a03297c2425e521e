/*
 * Stores and looks up VersionBundle objects in a Spring Cache named "versionBundleCache", which is
 * obtained once from the pmCacheProvider when the bean is constructed. Both get and put turn the
 * link UUID and version id into a VersionBundleCacheKey, so a bundle put under one pair is found
 * only by a get with an equal pair.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.caching.VersionBundleCache;
import com.galdalor.portal.foundation.domain.versioning.VersionBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Service;

@Service("versionBundleCache")
public class VersionBundleCacheImpl implements VersionBundleCache {

    private final Cache cache;

    @Autowired
    public VersionBundleCacheImpl(@Qualifier("pmCacheProvider") final FoundationCacheProvider cacheProvider) {
        this.cache = cacheProvider.getOrCreateCache("versionBundleCache");
    }

    @Override
    public VersionBundle get(final String linkUuid, final String versionId) {
        Cache.ValueWrapper valueWrapper = cache.get(VersionBundleCacheKey.create(linkUuid, versionId));
        // A null wrapper means the key has no entry; the cast assumes only VersionBundles are put
        // under these keys.
        return valueWrapper != null ? (VersionBundle) valueWrapper.get() : null;
    }

    @Override
    public void put(final String linkUuid, final String versionId, final VersionBundle versionBundle) {
        cache.put(VersionBundleCacheKey.create(linkUuid, versionId), versionBundle);
    }
}
