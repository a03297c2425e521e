/*
 * Extends Spring Boot's JCache statistics provider so it reads the full set of JCache JMX
 * statistic attributes and returns them as the portal's CacheStatistics. Overriding
 * getCacheStatistics(ObjectName) makes the parent build a CompleteCacheStatistics, which
 * getCacheStatisticsForCache then casts back and copies out.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.caching.statistics.CacheStatistics;
import com.galdalor.portal.commons.api.caching.statistics.StatisticsProvider;

import javax.management.ObjectName;

import org.springframework.boot.actuate.cache.DefaultCacheStatistics;
import org.springframework.boot.actuate.cache.JCacheCacheStatisticsProvider;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.jcache.JCacheCache;

public class JCacheStatisticsProvider extends JCacheCacheStatisticsProvider
  implements StatisticsProvider {

  @Override
  public CacheStatistics getCacheStatisticsForCache(CacheManager cacheManager, Cache cache) {
    // The cast assumes the cache is a JCacheCache and that the parent hands back the object
    // created by the override below.
    CompleteCacheStatistics stats = (CompleteCacheStatistics) getCacheStatistics(cacheManager,
      (JCacheCache) cache);
    // Null when the parent produces no statistics for this cache, and it is passed on unchanged.
    if (stats == null) {
      return null;
    }

    return new CacheStatistics(cache.getName(), stats.hitCount, stats.missCount, stats.getCount,
      stats.putCount, stats.removalCount, stats.evictionCount, stats.getTime, stats.putTime,
      stats.removeTime);
  }

  @Override
  protected org.springframework.boot.actuate.cache.CacheStatistics getCacheStatistics(ObjectName objectName) {
    return new CompleteCacheStatistics(objectName);
  }

  /**
   * A non-static inner class, so its constructor can call the provider's getAttribute; the values
   * are a snapshot read once when it is built.
   */
  private class CompleteCacheStatistics extends DefaultCacheStatistics {

    long hitCount;
    long missCount;
    long getCount;
    long putCount;
    long removalCount;
    long evictionCount;
    float getTime;
    float putTime;
    float removeTime;

    CompleteCacheStatistics(ObjectName objectName) {
      hitCount = getAttribute(objectName, "CacheHits", Long.class);
      missCount = getAttribute(objectName, "CacheMisses", Long.class);
      getCount = getAttribute(objectName, "CacheGets", Long.class);
      putCount = getAttribute(objectName, "CachePuts", Long.class);
      removalCount = getAttribute(objectName, "CacheRemovals", Long.class);
      evictionCount = getAttribute(objectName, "CacheEvictions", Long.class);
      // These three are averages reported by the statistics bean, unlike the cumulative counts
      // above.
      getTime = getAttribute(objectName, "AverageGetTime", Float.class);
      putTime = getAttribute(objectName, "AveragePutTime", Float.class);
      removeTime = getAttribute(objectName, "AverageRemoveTime", Float.class);
    }
  }

}
