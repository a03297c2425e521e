/*
 * Wraps a Spring CacheManager so callers always get a usable Cache: names listed as disabled in
 * configuration, and names the manager does not know, both come back as no-op caches instead of
 * null. The disabled list is read once in the constructor from the current property key, falling
 * back to the deprecated key with a warning. Invalidation and element removal use the same lookup
 * but ignore the disabled list. Statistics are gathered only when an optional StatisticsProvider
 * bean has been injected.
 */
package com.galdalor.portal.commons.api.caching.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.commons.api.caching.logging.LogEvents;
import com.galdalor.portal.commons.api.caching.statistics.CacheStatistics;
import com.galdalor.portal.commons.api.caching.statistics.StatisticsProvider;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.NoOpCache;
import org.springframework.stereotype.Service;

@Service("backbaseCacheManager")
public class BackbaseCacheManagerImpl implements BackbaseCacheManager {

    private static StrictLogger LOGGER = LoggerFactory.CM.logger(BackbaseCacheManagerImpl.class);

    private static final String PROPERTY_PREFIX = "foundation.";
    @Deprecated
    private static final String DISABLED_CACHES_KEY_EHCACHE = PROPERTY_PREFIX + "cache.ehcache.disabledCachesList";
    private static final String DISABLED_CACHES_KEY = PROPERTY_PREFIX + "cache.disabledCachesList";
    private static final String CACHE_PROPERTY_NAME = "name";
    private final CacheManager springCacheManager;
    /**
     * Optional and set by setter injection; stays null when no StatisticsProvider bean exists,
     * which makes getStatistics return an empty set.
     */
    private StatisticsProvider cacheStatisticsProvider;
    /**
     * Fixed at construction, so later changes to the disabled-caches properties take no effect on
     * this instance.
     */
    private final Set<String> disabledCaches;

    @Autowired
    public BackbaseCacheManagerImpl(final CacheManager springCacheManager, BackbaseConfiguration backbaseConfiguration) {
        this.springCacheManager = springCacheManager;
        this.disabledCaches = getDisabledCaches(backbaseConfiguration);
    }

    @Override
    public Cache getCache(String cacheName) {
        // The disabled check comes first, so a disabled name yields a fresh NoOpCache even when
        // the manager holds a real cache under that name, and nothing put through it is kept.
        if (disabledCaches.contains(cacheName)) {
            LOGGER.info("Returning disabled cache named " + cacheName);
            return new NoOpCache(cacheName);
        }
        return getCacheInternal(cacheName);
    }

    @Override
    public void invalidateAll() {
        invalidateAll(Collections.<String> emptySet());
    }

    @Override
    public void invalidateAll(final Set<String> excludeList) {
        // Copied into a new HashSet so removeAll does not alter the manager's own name collection;
        // excluded names that are not configured are ignored, and a null exclude set makes
        // removeAll throw NullPointerException.
        final Set<String> cacheNames = new HashSet<>(springCacheManager.getCacheNames());
        cacheNames.removeAll(excludeList);
        LOGGER.info("Clearing caches: " + cacheNames);
        for (String cacheName : cacheNames) {
            invalidate(cacheName);
        }
    }

    @Override
    public void invalidate(String cacheName) {
        // Goes through the internal lookup rather than getCache, so a cache on the disabled list
        // is still cleared; an unknown name logs a warning and clears a no-op cache instead.
        final Cache cache = getCacheInternal(cacheName);
        if (null != cache) {
            LOGGER.debug("Clearing " + cacheName + " cache");
            cache.clear();
        }
    }

    @Override
    public void removeElement(final String cacheName, Object key) {
        final Cache cache = getCacheInternal(cacheName);
        if (null != cache) {
            LOGGER.debug("Evicting element with key " + key + " from " + cacheName + " cache");
            cache.evict(key);
        }
    }

    @Override
    public Set<CacheStatistics> getStatistics() {

        if(cacheStatisticsProvider == null) {
            return Collections.emptySet();
        }
        // Sorted by the name property, case-sensitive and ascending; a TreeSet keeps only the
        // first of two entries that compare equal, so two statistics with the same name collapse
        // into one.
        Set<CacheStatistics> statistics = new TreeSet<>(new PropertyComparator(CACHE_PROPERTY_NAME, false, true));
        for (String cacheName : springCacheManager.getCacheNames()) {

            // Looked up directly on the Spring manager, so caches on the disabled list are
            // reported too.
            Cache cache = springCacheManager.getCache(cacheName);
            if (cache == null) {
                // Cache missing should not be possible
                LOGGER.info("No instance of cache with name: {} found in CacheManager. Underlying cause of why cache is missing should be investigated.",
                        cacheName);
                continue;
            }
            statistics.add(cacheStatisticsProvider.getCacheStatisticsForCache(springCacheManager,cache));
        }
        return statistics;
    }

    @Autowired(required = false)
    public void setCacheStatisticsProvider(StatisticsProvider cacheStatisticsProvider) {
        this.cacheStatisticsProvider = cacheStatisticsProvider;
    }

    private Cache getCacheInternal(final String cacheName) {
        final Cache cache = springCacheManager.getCache(cacheName);
        // Suppress NPE errors, output warning. Most likely a missing cache configuration.
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_NOT_FOUND, cacheName);
            return new NoOpCache(cacheName);
        }
        return cache;
    }


    /**
     * Example: if the current key gives nothing and the deprecated key gives [orders, users], a
     * deprecation warning is logged and the set {orders, users} is returned; a single blank entry
     * such as [""] counts as no list and yields an empty set.
     */
    private Set<String> getDisabledCaches(final BackbaseConfiguration backbaseConfiguration) {
        String[] disabledCaches = backbaseConfiguration.getStringArray(DISABLED_CACHES_KEY);

        if (ArrayUtils.isEmpty(disabledCaches)) {
            disabledCaches = backbaseConfiguration.getStringArray(DISABLED_CACHES_KEY_EHCACHE);
            //for warning purposes
            if(ArrayUtils.isNotEmpty(disabledCaches)){
                LOGGER.warn(LogEvents.WARN.USING_DEPRECATED_PROPERTY, DISABLED_CACHES_KEY_EHCACHE, DISABLED_CACHES_KEY);
            }
        }

        if (ArrayUtils.isEmpty(disabledCaches) || (disabledCaches.length == 1 && StringUtils.isBlank(disabledCaches[0]))) {
            return Collections.emptySet();
        } else {
            return new HashSet<>(Arrays.asList(disabledCaches));
        }
    }

}
