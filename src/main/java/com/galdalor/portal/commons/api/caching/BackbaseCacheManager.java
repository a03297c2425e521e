package com.galdalor.portal.commons.api.caching;

import com.galdalor.portal.commons.api.caching.statistics.CacheStatistics;

import java.util.Set;

import org.springframework.cache.Cache;

/**
 * Provides generalised and easy-to-use methods for caching. Implementation is dependent on the caching provider configured
 * (for example: EhCacheCacheManager).
 */
public interface BackbaseCacheManager {
	/**
     * Gets a cache object for a given cache name. If cache is <i>not</i> found then a no-op cache is returned. A no-op
     * cache is a dummy implementation of the {@link org.springframework.cache.Cache Cache} interface. Using this avoids
     * NullPointer exceptions when operating on a non-existent cache.
     * <p/>
     * If the cache with the given cacheName has been 'disabled' by setting the <code>foundation.cache.disabledCachesList</code> property
     * (deprecated: <code>foundation.cache.ehcache.disabledCachesList</code>) in your configuration then a no-op cache is
     * also returned.
	 * 
	 * @param cacheName cache object's cacheName
	 * @return cache
	 */
	Cache getCache(String cacheName);

	/**
	 * Clears/empties the given cache.
	 * 
	 * @param cacheName cache to be cleared
	 */
    void invalidate(String cacheName);

    /**
     * Remove a given element from the a cache given the cacheName and element id.
     *
     * @param cacheName   the name of the cache to clear
     * @param elementKey the key of the element to remove
     */
    void removeElement(String cacheName, Object elementKey);

	/**
	 * Clears/empties all cached data.
	 */
    void invalidateAll();

	/**
	 * Clears all the data from all caches excluding the externally cacheNames passed in as a parameter.
	 *
	 * @param cacheToExclude the caches to exclude from being cleared
     */
    void invalidateAll(Set<String> cacheToExclude);

    /**
     * Returns the statistics for all caches.
     *
     * @return the statistics per cache, empty if no statistics provider is available
     */
    Set<CacheStatistics> getStatistics();
}
