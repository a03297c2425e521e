/*
 * Builds one CacheStatistics for a given cache, receiving its owning manager alongside it.
 */
package com.galdalor.portal.commons.api.caching.statistics;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public interface StatisticsProvider {

    CacheStatistics getCacheStatisticsForCache(CacheManager cacheManager, Cache cache);

}
