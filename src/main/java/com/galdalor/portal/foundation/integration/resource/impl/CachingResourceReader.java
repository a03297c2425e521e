package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceCacheManager;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * The caching {@link ResourceReader} adds a cache capability to any given
 * {@code ResourceReader}. It will attach a cache on a given delegating
 * {@link ResourceReader} and every resolved resource is kept in the cache.
 * Invocations on {@link #exists(CanonicalPath)} will return whether the resource is
 * already resolved and/or in the delegate resourcereader. Invocations on the
 * other methods will return the resource from the cache, if already
 * resolved, otherwise fetch from the delegate reader.
 */
public class CachingResourceReader implements ResourceReader {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingResourceReader.class);

    private final ResourceReader delegatingResourceReader;
    private final ResourceCacheManager resourceCacheManager;

    /**
     * Creates a new {@link CachingResourceReader}.
     * 
     * @param delegatingResourceReader the {@link ResourceReader} where the cache
     *            will be placed around.
     * @param resourceCacheManager the cache that holds resolved resources.
     */
    public CachingResourceReader(ResourceReader delegatingResourceReader,
            ResourceCacheManager resourceCacheManager) {
        this.delegatingResourceReader = delegatingResourceReader;
        this.resourceCacheManager = resourceCacheManager;
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#read(CanonicalPath)
     */
    @Override
    public byte[] read(CanonicalPath path) throws IOException {
        LOGGER.trace("read({})", path);
        Resource resource = resolve(path);
        if (resource != null) {
            // The stream from the cached resource is read by IOUtils and closed here; a path
            // that resolves to nothing yields null rather than an exception.
            try (InputStream in = resource.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        }
        return null;
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#readAsString(CanonicalPath)
     */
    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        LOGGER.trace("readAsString({})", path);
        Resource resource = resolve(path);
        if (resource != null) {
            try (InputStream in = resource.getInputStream()) {
                return IOUtils.toString(in, "UTF-8");
            }
        }
        return null;
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#exists(CanonicalPath)
     */
    @Override
    public boolean exists(CanonicalPath path) {
        LOGGER.trace("exists({})", path);

        // A cache hit answers true without asking the delegate, so a resource removed from the
        // delegate still counts as existing while it stays cached.
        Resource resource = resourceCacheManager.get(path.getPath());

        return resource != null || delegatingResourceReader.exists(path);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#resolve(CanonicalPath)
     */
    @Override
    public Resource resolve(CanonicalPath path) {
        LOGGER.trace("resolve({})", path);

        // The cache is keyed by the plain path string, so two CanonicalPath objects with the same
        // path share one entry.
        Resource resource = resourceCacheManager.get(path.getPath());
        if (resource != null) {
            return resource;
        }
        // On a miss the delegate is asked through resolveWithStream, which also stores the result,
        // so the next resolve of this path is served from the cache.
        return resolveWithStream(path);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#zip(String)
     */
    @Override
    public byte[] zip(String directoryPath) throws IOException {
        LOGGER.trace("zip({})", directoryPath);

        // Directory operations bypass the cache and always go to the delegate.
        return delegatingResourceReader.zip(directoryPath);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#copy(java.lang.String,
     *      java.io.File)
     */
    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        LOGGER.trace("copy({},{})", directoryPath, targetDirectory);

        delegatingResourceReader.copy(directoryPath, targetDirectory);
    }

    /**
     * @see com.galdalor.portal.foundation.integration.resource.ResourceReader#resolveWithStream(CanonicalPath)
     */
    @Override
    public Resource resolveWithStream(CanonicalPath path) {
        LOGGER.trace("resolveWithStream({})", path);

        Resource resource = delegatingResourceReader.resolveWithStream(path);

        // A null from the delegate is not cached, so missing resources are looked up again on
        // every call.
        if (resource != null) {
            resourceCacheManager.store(path.getPath(), resource);
        }

        return resource;
    }
}
