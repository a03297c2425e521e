/*
 * Caches in-memory resources in the Spring cache named "resourceCache", looked up once in the
 * constructor, which fails with CacheNotFoundException when the manager lacks that cache. store
 * copies a resource's bytes, description, path, last-modified time and file name into a
 * serializable holder, and get rebuilds a new InMemoryResource from that holder on each hit.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceCacheManager;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.Serializable;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class ResourceCacheManagerImpl implements ResourceCacheManager {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ResourceCacheManagerImpl.class);
    /**
     * Package-visible; the cache manager's configuration must define a cache with exactly this
     * name.
     */
    static final String RESOURCE_CACHE = "resourceCache";

    private final Cache cache;

    public ResourceCacheManagerImpl(CacheManager cacheManager) {
        cache = getCache(cacheManager);
    }

    @Override
    public Resource get(String key) {
        LOGGER.trace("get({})", key);
        Cache.ValueWrapper value = cache.get(key);
        if (value != null) {
            CacheableResource resourceFromCache = (CacheableResource) value.get();
            return convertFromCache(resourceFromCache);
        }
        return null;
    }

    @Override
    public void store(String key, Resource resourceToCache) {
        LOGGER.trace("put({})", key, resourceToCache);
        cache.put(key, convertToCache(resourceToCache));
    }

    private CacheableResource convertToCache(Resource resourceToCache) {
        return new CacheableResource((InMemoryResource) resourceToCache);
    }

    private Resource convertFromCache(CacheableResource resourceFromCache) {
        // The path string is wrapped in a new CanonicalPath, and the bytes with their description
        // become a ByteArrayResource.
        return new InMemoryResource(
                new CanonicalPath(resourceFromCache.path),
                new ByteArrayResource(resourceFromCache.bytes, resourceFromCache.description),
                resourceFromCache.lastModified,
                resourceFromCache.fileName);
    }

    private Cache getCache(CacheManager cacheManager) throws CacheNotFoundException {
        Cache cache = cacheManager.getCache(RESOURCE_CACHE);
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_NOT_FOUND, RESOURCE_CACHE);
            throw new CacheNotFoundException(String.format("Cache named %s configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file", RESOURCE_CACHE));
        }
        return cache;
    }

    /**
     * A plain field holder made Serializable, so the cached value depends on no resource class
     * beyond these fields.
     */
    private static class CacheableResource implements Serializable {
        public byte[] bytes;
        public String description;
        public String path;
        public long lastModified;
        public String fileName;

        public CacheableResource() {
        }

        CacheableResource(InMemoryResource resource) {
            bytes = resource.getByteArray();
            description = resource.getDescription();
            path = resource.getPath();
            lastModified = resource.getLastModified();
            fileName = resource.getFilename();
        }

    }
}
