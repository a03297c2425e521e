package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.presentation.exceptions.CacheableExecutorException;

/**
 * Produces a value that {@link CacheUtils#getCacheableObject(Object, org.springframework.cache.Cache,
 * CacheableExecutor)} stores in a cache.
 */
public interface CacheableExecutor {

    /**
     * Produces the value.
     *
     * @return the value to cache
     * @throws CacheableExecutorException if the value can't be produced
     */
    Object execute() throws CacheableExecutorException;
}
