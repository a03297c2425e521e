package com.galdalor.portal.foundation.commons.statistics;

/**
 * Encapsulates the retrieved statistics for a cache
 */
public class FoundationCacheStatistics {
    /**
     * Plain mutable holder with no validation; nothing enforces a relation between the hit, miss,
     * size and object counts.
     */
    private String cacheName;
    private long cacheHitCount;
    private long cacheMissCount;
    /**
     * In-memory and on-disk counts are stored next to the overall counts; nothing checks that they
     * add up to them.
     */
    private long inMemoryHitCount;
    private long inMemoryMissCount;
    private long onDiskHitCount;
    private long onDiskMissCount;
    private long cacheSize;
    private long cachedObjectCount;
    private long cacheEvictionCount;
    private double averageFetchTime;

    /**
     * The average fetch time arrives as a long and is widened to double here, so a constructed
     * instance only holds whole values; the setter accepts fractions.
     */
    public FoundationCacheStatistics(String pCacheName, long pCacheHitCount, long pCacheMissCount,
            long pInMemoryHitCount, long pInMemoryMissCount, long pOnDiskHitCount, long pOnDiskMissCount,
            long pCacheSize, long pCachedObjectCount, long pCacheEvictionCount, long pAverageFetchTime) {
        cacheName = pCacheName;
        cacheHitCount = pCacheHitCount;
        cacheMissCount = pCacheMissCount;
        inMemoryHitCount = pInMemoryHitCount;
        inMemoryMissCount = pInMemoryMissCount;
        onDiskHitCount = pOnDiskHitCount;
        onDiskMissCount = pOnDiskMissCount;
        // Cache size and cached object count are kept as separate values and are never derived
        // from one another.
        cacheSize = pCacheSize;
        cachedObjectCount = pCachedObjectCount;
        cacheEvictionCount = pCacheEvictionCount;
        averageFetchTime = pAverageFetchTime;
    }

    /**
     * @return Gets the cache name
     */
    public String getCacheName() {
        return this.cacheName;
    }

    /**
     * Sets the cache name
     */
    public void setCacheName(String pCacheName) {
        this.cacheName = pCacheName;
    }

    /**
     * @return Gets the overall number of hits in the cache
     */
    public long getCacheHitCount() {
        return this.cacheHitCount;
    }

    /**
     * Sets the overall number of hits
     */
    public void setCacheHitCount(long pCacheHitCount) {
        this.cacheHitCount = pCacheHitCount;
    }

    /**
     * @return Gets the overall number of misses in the cache
     */
    public long getCacheMissCount() {
        return this.cacheMissCount;
    }

    /**
     * Sets the overall number of misses
     */
    public void setCacheMissCount(long pCacheMissCount) {
        this.cacheMissCount = pCacheMissCount;
    }

    /**
     * @return Gets the number of item hit from the memory store
     */
    public long getInMemoryHitCount() {
        return this.inMemoryHitCount;
    }

    /**
     * Sets the number of item hit in the memory store
     */
    public void setInMemoryHitCount(long pInMemoryHitCount) {
        this.inMemoryHitCount = pInMemoryHitCount;
    }

    /**
     * @return Gets the number of item missed from the memory store
     */
    public long getInMemoryMissCount() {
        return this.inMemoryMissCount;
    }

    /**
     * Sets the number of item missed from the memory store
     */
    public void setInMemoryMissCount(long pInMemoryMissCount) {
        this.inMemoryMissCount = pInMemoryMissCount;
    }

    /**
     * @return Gets the number of item hit from the disk store
     */
    public long getOnDiskHitCount() {
        return this.onDiskHitCount;
    }

    /**
     * Sets the number of item hit from the disk store
     */
    public void setOnDiskHitCount(long pOnDiskHitCount) {
        this.onDiskHitCount = pOnDiskHitCount;
    }

    /**
     * @return Gets the number of item missed from the disk store
     */
    public long getOnDiskMissCount() {
        return this.onDiskMissCount;
    }

    /**
     * Sets the number of item missed from the disk store
     */
    public void setOnDiskMissCount(long pOnDiskMissCount) {
        this.onDiskMissCount = pOnDiskMissCount;
    }

    /**
     * @return Gets the number of cached objects
     */
    public long getCachedObjectCount() {
        return this.cachedObjectCount;
    }

    /**
     * Sets the number of cached objects
     */
    public void setCachedObjectCount(long pCachedObjectCount) {
        this.cachedObjectCount = pCachedObjectCount;
    }

    /**
     * @return Gets the average fetch time
     */
    public double getAverageFetchTime() {
        return this.averageFetchTime;
    }

    /**
     * Sets the average fetch time
     */
    public void setAverageFetchTime(double pAverageFetchTime) {
        this.averageFetchTime = pAverageFetchTime;
    }

    /**
     * @return Gets the size of the cache
     */
    public long getCacheSize() {
        return this.cacheSize;
    }

    /**
     * Sets the size of the cache
     */
    public void setCacheSize(long pCacheSize) {
        this.cacheSize = pCacheSize;
    }

    /**
     * @return Gets the number of items evicted from the cache
     */
    public long getCacheEvictionCount() {
        return this.cacheEvictionCount;
    }

    /**
     * Sets the number of items evicted from the cache
     */
    public void setCacheEvictionCount(long pCacheEvictionCount) {
        this.cacheEvictionCount = pCacheEvictionCount;
    }

}
