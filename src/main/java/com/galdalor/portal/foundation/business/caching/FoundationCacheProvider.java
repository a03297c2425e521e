package com.galdalor.portal.foundation.business.caching;

import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;

import org.springframework.cache.Cache;

/**
 * Provider of caches to be used by clients of this module, so that they are
 * abstracted from the implementation being used.
 * 
 */
public interface FoundationCacheProvider {

  /**
   * 
   * @param pCacheName
   *            the name of the cache we want to retrieve. This implies that the
   *            caches are mapped on names (the caches are declared in a
   *            configuration file). Note that if the cache cannot be found an
   *            exception is thrown.
   * @return cache
   */
  Cache getCache(String pCacheName) throws CacheNotFoundException;

  /**
   * Method to get or create a new cache.
   * 
   * @param pCacheName
   *            the name of the cache
   * @return a new or existing cache
   */
  Cache getOrCreateCache(String pCacheName);

}
