package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.presentation.exceptions.CacheableExecutorException;

import org.springframework.cache.Cache;

/**
 * Caching helpers for rendering.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * Rendering results are cached except in dev mode, where files change while the page is reloaded.
     *
     * @return true if rendering results may be read from and put into caches
     */
    public static boolean shouldCache() {
        // Reads the dev mode flag of the current thread's request context.
        return !ThreadLocalRequestContext.getContext().isDevMode();
    }

    /**
     * Returns the value cached under the key; on a miss (or when caching is off) the executor produces it and it is
     * put into the cache. A failing executor caches nothing.
     *
     * @param key the key
     * @param cache the cache
     * @param executor produces the value on a miss
     * @return the value
     * @throws CacheableExecutorException if the executor fails
     */
    public static Object getCacheableObject(final Object key, final Cache cache, final CacheableExecutor executor)
            throws CacheableExecutorException {
        // Decided once, so the read and the put follow the same setting within one call.
        boolean shouldCache = shouldCache();
        if (shouldCache) {
            Cache.ValueWrapper valueWrapper = cache.get(key);
            // An entry holding null counts as a miss and the executor runs again.
            if (valueWrapper != null && valueWrapper.get() != null) {
                return valueWrapper.get();
            }
        }
        Object value = executor.execute();
        // Null results are never stored, so they are produced again on every call; in dev mode the
        // executor always runs and nothing is written.
        if (shouldCache && value != null) {
            cache.put(key, value);
        }
        return value;
    }
}
