/*
 * Holds an immutable snapshot of one cache's counters and timings, filled in a single constructor
 * call and exposed only through getters. Instances are what a StatisticsProvider returns and what
 * the cache manager sorts by the name field.
 */
package com.galdalor.portal.commons.api.caching.statistics;

public class CacheStatistics {
    private String name;
    private long hitCount;
    private long missCount;
    private long getCount;
    private long putCount;
    private long removalCount;
    private long evictionCount;
    /**
     * Timings are floats while counters are longs; their unit is whatever the provider passes in.
     */
    private float getTime;
    private float putTime;
    private float removeTime;

    /**
     * Several neighbouring parameters share a type, so order matters: hit, miss, get, put, removal
     * and eviction counts, then get, put and remove times; swapping two still compiles.
     */
    public CacheStatistics(String name, long hitCount, long missCount, long getCount, long putCount, long removalCount,
            long evictionCount, float getTime, float putTime, float removeTime) {
        this.name = name;
        this.hitCount = hitCount;
        this.missCount = missCount;
        this.getCount = getCount;
        this.putCount = putCount;
        this.removalCount = removalCount;
        this.evictionCount = evictionCount;
        this.getTime = getTime;
        this.putTime = putTime;
        this.removeTime = removeTime;
    }

    public String getName() {
        return name;
    }

    public long getHitCount() {
        return hitCount;
    }

    public long getMissCount() {
        return missCount;
    }

    public long getGetCount() {
        return getCount;
    }

    public long getPutCount() {
        return putCount;
    }

    public long getRemovalCount() {
        return removalCount;
    }

    public long getEvictionCount() {
        return evictionCount;
    }

    public float getGetTime() {
        return getTime;
    }

    public float getPutTime() {
        return putTime;
    }

    public float getRemoveTime() {
        return removeTime;
    }
}
