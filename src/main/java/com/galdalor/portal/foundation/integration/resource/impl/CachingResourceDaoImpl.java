/*
 * Wraps another ResourceDao in a Spring Cache. Each fetch looks up the resource's URL string; on a
 * miss it calls the wrapped DAO and stores the result under that URL. The constructor resolves the
 * named cache once and fails if the manager or the cache is missing. loadResource is passed
 * straight through without caching, and clearCache empties the whole named cache.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.integration.resource.CachingResourceDao;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.IOException;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;

public class CachingResourceDaoImpl implements CachingResourceDao {

    /**
     * Both are set once in the constructor and never replaced.
     */
    private final transient ResourceDao resourceDao;
    private final transient Cache cache;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingResourceDaoImpl.class);


    /**
     * The delegate is assigned first, but a null manager still stops construction with an
     * unchecked configuration exception.
     */
    public CachingResourceDaoImpl(ResourceDao resourceDao, CacheManager cacheManager, String cacheName) throws CacheNotFoundException {
        this.resourceDao = resourceDao;
        if (cacheManager == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_MANAGER_NOT_FOUND);
            throw new FoundationConfigurationException("Cache Manager configured is null!");
        }
        // Looking the cache up here means a wrong cache name fails when the object is built, not
        // on the first fetch.
        this.cache = getCache(cacheManager, cacheName);
    }

    @Override
    public String fetchResourceAsString(Resource resource) throws IOException {
        // The cache holds strings and byte arrays under the same URL key, so a value of the other
        // type is treated as a cache miss and replaced.
        final Object cached = getFromCache(resource);
        String resourceAsString = cached instanceof String ? (String) cached : null;

        if (resourceAsString == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            resourceAsString = resourceDao.fetchResourceAsString(resource);
            // The result is stored even if it is null; a stored null reads back as a miss, so it
            // is fetched again next time.
            putToCache(resource, resourceAsString);

        }

        return resourceAsString;
    }

    @Override
    public String fetchResourceAsString(Resource resource, String encoding) throws IOException {
        final Object cached = getFromCache(resource);
        // The encoding is not part of the key, so a string cached from one encoding is returned to
        // a call that asks for another.
        String resourceAsString = cached instanceof String ? (String) cached : null;

        if (resourceAsString == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            resourceAsString = resourceDao.fetchResourceAsString(resource, encoding);
            putToCache(resource, resourceAsString);
        }

        return resourceAsString;
    }

    @Override
    public byte[] fetchResourceAsByteArray(Resource resource) throws IOException {

        final Object cached = getFromCache(resource);
        byte[] resourceAsByteArray = cached instanceof byte[] ? (byte[]) cached : null;

        if (resourceAsByteArray == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource {} doesn't exist in cache. Fetching it.", resource.getURL().toString());
            }
            // After this put the URL holds bytes, so a later string fetch for the same resource
            // misses and overwrites them; alternating calls keep fetching again.
            resourceAsByteArray =  resourceDao.fetchResourceAsByteArray(resource);
            putToCache(resource, resourceAsByteArray);
        }

        return resourceAsByteArray;
    }

    @Override
    public void clearCache() {
        // Empties the entire named cache, including entries stored by anything else that shares
        // it.
        cache.clear();
    }

    private Object getFromCache(Resource key) throws IOException {
        // The key is the URL string, so different Resource objects with the same URL share one
        // entry; an IOException from getURL propagates to the fetch caller.
        Cache.ValueWrapper valueWrapper = cache.get(key.getURL().toString());
        Object valueToReturn = null;
        // A missing entry gives a null wrapper and an entry stored as null gives a null value, so
        // both return null.
        if (valueWrapper != null) {
            valueToReturn = valueWrapper.get();
        }
        return valueToReturn;
    }

    private Cache getCache(CacheManager cacheManager,String cacheName) throws CacheNotFoundException {

        // Throws the checked CacheNotFoundException when the manager has no cache with that name.
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_NOT_FOUND, cacheName);
            throw new CacheNotFoundException(String.format("Cache named %s configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file", cacheName));
        }
        return cache;

    }

    private void putToCache(Resource key, Object value) throws IOException {
        // Uses the same URL-string key as the lookup, so a value written here is found by the next
        // fetch.
        cache.put(key.getURL().toString(), value);
    }

    @Override
    public Resource loadResource(String pResolvedUrl) {
        // Loading is not cached; only the three fetch methods use the cache.
        return resourceDao.loadResource(pResolvedUrl);
    }

}
