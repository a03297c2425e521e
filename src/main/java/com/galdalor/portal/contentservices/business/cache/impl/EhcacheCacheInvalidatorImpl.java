/*
 * Clears every Ehcache cache of every CacheManager in the JVM except the caches whose names appear
 * in the exclusion set.
 */
package com.galdalor.portal.contentservices.business.cache.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.cache.EhcacheCacheInvalidator;
import com.google.common.collect.Sets;

import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.springframework.stereotype.Service;

@Service("ehcacheCacheInvalidator")
public class EhcacheCacheInvalidatorImpl implements EhcacheCacheInvalidator {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(EhcacheCacheInvalidatorImpl.class);

    @Override
    public void invalidate(final Set<String> excludeList) {
        for (final CacheManager cacheManager : CacheManager.ALL_CACHE_MANAGERS) {
            // Builds a separate HashSet of names, so removeAll changes neither the manager's
            // registry nor excludeList; an excluded name that matches no cache has no effect.
            final Set<String> names = Sets.newHashSet(cacheManager.getCacheNames());
            names.removeAll(excludeList);
            for (final String cacheName : names) {
                final Cache cache = cacheManager.getCache(cacheName);
                if (cache != null) {
                    LOGGER.debug("Clearing cache: " + cache.getName());
                    // Empties the entries only; the cache stays registered with its manager and is
                    // ready for reuse.
                    cache.removeAll();
                }
            }
        }
    }
}
