/*
 * Carries one cache's hit, miss, size, eviction and fetch-time figures as a plain mutable value
 * object. The constructor sets every field at once, and each setter replaces a single field
 * without validation, so negative or inconsistent counts are stored as given.
 */
package com.galdalor.portal.contentservices.statistics;

public class ContentCacheStatistics {
    private String cacheName;
    private long cacheHitCount;
    private long cacheMissCount;
    private long inMemoryHitCount;
    private long inMemoryMissCount;
    private long onDiskHitCount;
    private long onDiskMissCount;
    private long cacheSize;
    private long cachedObjectCount;
    private long cacheEvictionCount;
    /**
     * Stored as a double although the constructor takes a long, so only the setter can record a
     * fractional average.
     */
    private double averageFetchTime;

    /**
     * Ten long parameters follow the name in a fixed order, so swapped arguments still compile.
     * The order is hit, miss, in-memory hit and miss, on-disk hit and miss, size, object count,
     * eviction count, then average fetch time.
     */
    public ContentCacheStatistics(String pCacheName,
                                  long pCacheHitCount,
                                  long pCacheMissCount,
                                  long pInMemoryHitCount,
                                  long pInMemoryMissCount,
                                  long pOnDiskHitCount,
                                  long pOnDiskMissCount,
                                  long pCacheSize,
                                  long pCachedObjectCount,
                                  long pCacheEvictionCount,
                                  long pAverageFetchTime) {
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
        // Widens the long to a double: 12 becomes 12.0, with no rounding for magnitudes up to
        // 2^53.
        this.averageFetchTime = pAverageFetchTime;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String pCacheName) {
        this.cacheName = pCacheName;
    }

    public long getCacheHitCount() {
        return cacheHitCount;
    }

    public void setCacheHitCount(long pCacheHitCount) {
        this.cacheHitCount = pCacheHitCount;
    }

    public long getCacheMissCount() {
        return cacheMissCount;
    }

    public void setCacheMissCount(long pCacheMissCount) {
        this.cacheMissCount = pCacheMissCount;
    }

    public long getInMemoryHitCount() {
        return inMemoryHitCount;
    }

    public void setInMemoryHitCount(long pInMemoryHitCount) {
        this.inMemoryHitCount = pInMemoryHitCount;
    }

    public long getInMemoryMissCount() {
        return inMemoryMissCount;
    }

    public void setInMemoryMissCount(long pInMemoryMissCount) {
        this.inMemoryMissCount = pInMemoryMissCount;
    }

    public long getOnDiskHitCount() {
        return onDiskHitCount;
    }

    public void setOnDiskHitCount(long pOnDiskHitCount) {
        this.onDiskHitCount = pOnDiskHitCount;
    }

    public long getOnDiskMissCount() {
        return onDiskMissCount;
    }

    public void setOnDiskMissCount(long pOnDiskMissCount) {
        this.onDiskMissCount = pOnDiskMissCount;
    }

    /**
     * Accessors come in pairs per field, but their order differs from the constructor's: cached
     * object count and average fetch time come before cache size and eviction count.
     */
    public long getCachedObjectCount() {
        return cachedObjectCount;
    }

    public void setCachedObjectCount(long pCachedObjectCount) {
        this.cachedObjectCount = pCachedObjectCount;
    }

    public double getAverageFetchTime() {
        return averageFetchTime;
    }

    /**
     * Unlike the constructor, accepts a fractional value such as 12.5.
     */
    public void setAverageFetchTime(double pAverageFetchTime) {
        this.averageFetchTime = pAverageFetchTime;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long pCacheSize) {
        this.cacheSize = pCacheSize;
    }

    public long getCacheEvictionCount() {
        return cacheEvictionCount;
    }

    public void setCacheEvictionCount(long pCacheEvictionCount) {
        this.cacheEvictionCount = pCacheEvictionCount;
    }
}
