package com.galdalor.portal.ptc.cache.adapter;

import com.galdalor.portal.ptc.config.element.CacheConfig;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.ProxyResponse;

/**
 * Provides abstract layer of adapters for the caches. Current implementation uses EHCache
 */
public interface CacheAdapter {

    /**
     * Try to retrieve a cached {@link MutableProxyResponse} from cache
     * @param cacheConfig cache configuration
     * @param proxyContext {@link ProxyContext} of the request
     * @return if present a cached {@link MutableProxyResponse} or otherwise null
     */
    MutableProxyResponse getCachedProxyResponse(CacheConfig cacheConfig, ProxyContext proxyContext);

    /**
     * 
     * Add a cache key and {@link ProxyResponse} to a page Cache
     * 
     * @param cacheConfig cache configuration
     * @param proxyContext holds the cache key
     * @param responseToCache the proxy response
     */
    void addProxyResponse(CacheConfig cacheConfig, ProxyContext proxyContext, ProxyResponse responseToCache);

    /**
     * Function to remove all caches
     */
    void removeCaches();

    /**
     * Function to remove a single cache.
     * 
     * @param cacheId cache id to be removed
     * @return whether cache was present or not
     */
    boolean removeCache(String cacheId);

    /**
     * Function to remove a cache key from a cachegroup
     * 
     * @param cacheId id of the cache
     * @param key key of object to be removed
     */
    boolean removeFromCache(String cacheId, Object key);

    /**
     * Function to add an object to a cache
     * 
     * @param cacheConfig cache configuration
     * @param objectKey key of object to be put in cache
     * @param objectValue object to be put in cache
     */
    void putToCache(CacheConfig cacheConfig, Object objectKey, Object objectValue);

    /**
     * @param cacheId the cache id to add object to.
     * @param objectKey the key to use
     * @param objectValue the value to add
     */
    void putToCache(String cacheId, Object objectKey, Object objectValue);

    /**
     * Function to get an object from a cache group
     * 
     * @param cacheId id of the cache
     * @param objectKey key of the cached object
     * @return the cached object, or null if not present
     */
    Object getFromCache(String cacheId, Object objectKey);
}
