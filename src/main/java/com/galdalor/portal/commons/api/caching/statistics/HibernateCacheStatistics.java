/*
 * Carries cache statistics split into overall, in-memory and on-disk hit and miss counts, plus
 * size, cached object count, eviction count and average fetch time. Every value is set by the
 * constructor and each has a matching getter and setter, so unlike CacheStatistics an instance can
 * be filled once and changed afterwards field by field.
 */
package com.galdalor.portal.commons.api.caching.statistics;

public class HibernateCacheStatistics {

    private String cacheName;
    private long cacheHitCount;
    private long cacheMissCount;
    private long inMemoryHitCount;
    private long inMemoryMissCount;
    private long onDiskHitCount;
    private long onDiskMissCount;
    /**
     * Kept apart from cachedObjectCount with its own setter; the class enforces no relation
     * between the two.
     */
    private long cacheSize;
    private long cachedObjectCount;
    private long cacheEvictionCount;
    /**
     * Stored as double, so setAverageFetchTime can hold fractional values even though the
     * constructor accepts only a long.
     */
    private double averageFetchTime;

    /**
     * Parameters are positional and nearly all long, so order must follow the field list: name,
     * overall hit and miss, in-memory hit and miss, on-disk hit and miss, size, object count,
     * eviction count, then average fetch time.
     */
    public HibernateCacheStatistics(String pCacheName, long pCacheHitCount, long pCacheMissCount,
            long pInMemoryHitCount, long pInMemoryMissCount, long pOnDiskHitCount, long pOnDiskMissCount,
            long pCacheSize, long pCachedObjectCount, long pCacheEvictionCount, long pAverageFetchTime) {
        this.cacheName = pCacheName;
        this.cacheHitCount = pCacheHitCount;
        this.cacheMissCount = pCacheMissCount;
        this.inMemoryHitCount = pInMemoryHitCount;
        this.inMemoryMissCount = pInMemoryMissCount;
        this.onDiskHitCount = pOnDiskHitCount;
        this.onDiskMissCount = pOnDiskMissCount;
        this.cacheSize = pCacheSize;
        this.cachedObjectCount = pCachedObjectCount;
        this.cacheEvictionCount = pCacheEvictionCount;
        // The long argument widens to double here, so a constructor value of 12 is stored as 12.0.
        this.averageFetchTime = pAverageFetchTime;
    }

    public String getCacheName() {
        return cacheName;
    }

    /**
     * No setter validates its input: a null name or a negative count is stored as given.
     */
    public void setCacheName(final String pCacheName) {
        this.cacheName = pCacheName;
    }

    public long getCacheHitCount() {
        return cacheHitCount;
    }

    public void setCacheHitCount(final long pCacheHitCount) {
        this.cacheHitCount = pCacheHitCount;
    }

    public long getCacheMissCount() {
        return cacheMissCount;
    }

    public void setCacheMissCount(final long pCacheMissCount) {
        this.cacheMissCount = pCacheMissCount;
    }

    public long getInMemoryHitCount() {
        return inMemoryHitCount;
    }

    public void setInMemoryHitCount(final long pInMemoryHitCount) {
        this.inMemoryHitCount = pInMemoryHitCount;
    }

    public long getInMemoryMissCount() {
        return inMemoryMissCount;
    }

    public void setInMemoryMissCount(final long pInMemoryMissCount) {
        this.inMemoryMissCount = pInMemoryMissCount;
    }

    public long getOnDiskHitCount() {
        return onDiskHitCount;
    }

    public void setOnDiskHitCount(final long pOnDiskHitCount) {
        this.onDiskHitCount = pOnDiskHitCount;
    }

    public long getOnDiskMissCount() {
        return onDiskMissCount;
    }

    public void setOnDiskMissCount(final long pOnDiskMissCount) {
        this.onDiskMissCount = pOnDiskMissCount;
    }

    public long getCachedObjectCount() {
        return cachedObjectCount;
    }

    public void setCachedObjectCount(final long pCachedObjectCount) {
        this.cachedObjectCount = pCachedObjectCount;
    }

    public double getAverageFetchTime() {
        return averageFetchTime;
    }

    public void setAverageFetchTime(final double pAverageFetchTime) {
        this.averageFetchTime = pAverageFetchTime;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(final long pCacheSize) {
        this.cacheSize = pCacheSize;
    }

    public long getCacheEvictionCount() {
        return cacheEvictionCount;
    }

    public void setCacheEvictionCount(final long pCacheEvictionCount) {
        this.cacheEvictionCount = pCacheEvictionCount;
    }
}
