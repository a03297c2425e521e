/*
 * Wraps an ehcache CacheManager kept in a static field, so every instance shares it. The
 * constructor loads the manager from the configured file, checks that each cache referenced by
 * pipes and top-level cache configs exists, and removes disabled caches. If no config is given or
 * loading fails, it falls back to an empty manager. Responses are stored as clones under the
 * string form of the context's cache key, with a time to live taken from Expires minus Date, and a
 * clone is returned on a hit. afterPropertiesSet publishes the first configured instance through
 * getInstance.
 */
package com.galdalor.portal.ptc.cache.adapter;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;
import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.ProxyConfigProvider;
import com.galdalor.portal.ptc.config.element.CacheConfig;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.EhCacheConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.exception.ProxyConfigurationException;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.ProxyResponse;
import com.galdalor.portal.ptc.utils.DateHeaderParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implements the caching functionality with the EHCache framework
 */
public class EhCacheAdapter implements CacheAdapter, InitializingBean {

    private final StrictLogger log = LoggerFactory.MP.logger(EhCacheAdapter.class);

    /**
     * shared ehcache manager
     */
    protected static CacheManager cacheManager;

    /**
     * Set at most once by afterPropertiesSet and read by getInstance; volatile makes the
     * assignment visible to other threads.
     */
    private static volatile EhCacheAdapter INSTANCE;

    /**
     * Names of caches removed at startup because their config is disabled. Only getFromCache
     * consults this set.
     */
    private Set<String> disabledCaches = new HashSet<String>();

    /**
     * public constructor for the EhCacheAdapter used with ProxyConfigProvider and ResourceLoader
     * 
     * @param proxyConfigProvider the ProxyConfigProvider
     * @param resourceLoader ResourceLoader to access the configurations
     */
    public EhCacheAdapter(ProxyConfigProvider proxyConfigProvider, ResourceLoader resourceLoader)
            throws BackbaseConfigurationException {
        // Declared outside the try so each catch can log which location failed. It stays null when
        // there is no ehcache config.
        String ehCacheConfigLocation = null;
        try {
            ProxyConfig proxyConfig = proxyConfigProvider.getProxyConfiguration();
            EhCacheConfig ehCacheConfig = proxyConfig.getEhcacheConfig();
            if (ehCacheConfig != null) {
                ehCacheConfigLocation = ehCacheConfig.getLocation();
                log.info("Initialising ehcache framework with config file: {}", ehCacheConfigLocation);
                if (!resourceLoader.canLoadResourceFrom(ehCacheConfigLocation)) {
                    throw new ProxyConfigurationException(String.format("Cannot load ehcache config from file [%s]",
                            ehCacheConfigLocation));
                }
                // Replaces the static manager, so constructing a second adapter changes the
                // manager used by all existing ones.
                cacheManager = CacheManager.newInstance(resourceLoader.loadResource(ehCacheConfigLocation));
                // make sure that each cacheId/fallbackCacheId in pipes exists
                for (PipeConfig pipeConfig : proxyConfig.getPipesConfig()) {
                    validateReferencedCacheExists(pipeConfig.getCacheConfigImpl(), pipeConfig);
                }
                for (CacheConfigImpl cacheConfig : proxyConfig.getCacheConfigs()) {
                    validateReferencedCacheExists(cacheConfig, null);
                }
                // Runs after validation, so a disabled cache must still exist in the ehcache file
                // or validation throws first.
                applyDisabledCaches(proxyConfig);
                log.info("Registered caches:  " + Arrays.asList(cacheManager.getCacheNames()));
            } else {
                // With no ehcache config element, an empty manager is used and caches are created
                // on demand by getOrCreateCache.
                cacheManager = CacheManager.newInstance(new Configuration().updateCheck(false));
            }
        } catch (CacheException ce) {
            // These failures are only logged and construction continues to the fallback below.
            log.warn(LogEvents.WARN.EHCACHE_COULD_NOT_INITIALISE, ehCacheConfigLocation, ce);
        } catch (IllegalResourcePathException irpe) {
            log.warn(LogEvents.WARN.EHCACHE_COULD_NOT_INITIALISE_CONFIG_BAD_PATH, ehCacheConfigLocation, irpe);
        } catch (ResourceNotFoundException rnfe) {
            log.warn(LogEvents.WARN.EHCACHE_COULD_NOT_INITIALISE_CONFIG_NOT_FOUND, ehCacheConfigLocation, rnfe);
        } catch (ResourceNotReadableException rnre) {
            log.warn(LogEvents.WARN.EHCACHE_COULD_NOT_INITIALISE_CONFIG_NOT_READABLE, ehCacheConfigLocation, rnre);
        }
        // This is reached when loading failed before any manager was set. A manager left in the
        // static field by an earlier instance is kept instead.
        if (cacheManager == null) {
            cacheManager = CacheManager.newInstance(new Configuration().updateCheck(false));
        }
    }

    /**
     * After applying the configurations, remove the disabled cache if it is present
     * 
     * @param proxyConfig the proxy configuration holding the cache configs
     */
    private void applyDisabledCaches(ProxyConfig proxyConfig) {
        Iterator<CacheConfigImpl> iterator = proxyConfig.getCacheConfigs().iterator();
        while (iterator.hasNext()) {
            CacheConfig topLevelCacheConfig = iterator.next();
            disableAndRemoveCacheIfRequired(topLevelCacheConfig);
        }
        for (PipeConfig pipeConfig : proxyConfig.getPipesConfig()) {
            disableAndRemoveCacheIfRequired(pipeConfig.getCacheConfigImpl());
        }
    }

    /**
     * A cache is removed and recorded only when its config is disabled and a cache with that ref
     * id is registered.
     */
    private void disableAndRemoveCacheIfRequired(CacheConfig cacheConfig) {
        if (cacheConfig != null && !cacheConfig.isEnabled()) {
            String cacheName = cacheConfig.getRefId();
            if (cacheManager.getCache(cacheName) != null) {
                log.info("Removing disabled cache: [{}]", cacheName);
                cacheManager.removeCache(cacheName);
                disabledCaches.add(cacheName);
            }
        }
    }

    /**
     * A pipe without a cache config is skipped, and the fallback id is checked only when it is
     * non-empty.
     */
    private void validateReferencedCacheExists(CacheConfigImpl cacheConfig, PipeConfig pipeConfig) {
        if (cacheConfig == null) {
            return;
        }
        checkCacheExists(cacheConfig.getRefId(), null, pipeConfig);
        if (!StringUtils.isEmpty(cacheConfig.getFallbackCacheConfigId())) {
            checkCacheExists(null, cacheConfig.getFallbackCacheConfigId(), pipeConfig);
        }
    }

    /**
     * Callers pass exactly one non-null id. For example, checkCacheExists(null, "fb", pipe) checks
     * "fb" and reports with the fallback warning events.
     */
    private void checkCacheExists(String cacheId, String fallbackCacheId, PipeConfig pipeConfig) {
        String cacheIdToCheck = cacheId != null ? cacheId : fallbackCacheId;

        boolean checkingRegularCacheReference = cacheId != null;
        LogEvents.WARN warnPipesCacheBlank = checkingRegularCacheReference ? LogEvents.WARN.PIPES_CACHE_REFID_BLANK
                : LogEvents.WARN.PIPES_CACHE_FALLBACK_REFID_BLANK;
        LogEvents.WARN warnPipesReferencesNonExistantCache =
                checkingRegularCacheReference ? LogEvents.WARN.PIPES_CACHE_REFID_REFERENCES_NONEXISTANT_CACHE
                        : LogEvents.WARN.PIPES_CACHE_FALLBACK_REFID_REFERENCES_NONEXISTANT_CACHE;
        LogEvents.WARN warnCacheReferencesNonExistantCache =
                checkingRegularCacheReference ? LogEvents.WARN.CACHE_REFID_REFERENCES_NONEXISTANT_CACHE
                        : LogEvents.WARN.FALLBACK_CACHE_REFID_REFERENCES_NONEXISTANT_CACHE;

        // An empty, non-null cacheId still counts as a regular reference, and the pipe-blank
        // warning is used even without a pipe, passing a null name.
        if (StringUtils.isEmpty(cacheIdToCheck)) {
            log.warn(warnPipesCacheBlank, pipeConfig != null ? pipeConfig.getName() : null);
            // a blank cache id is only warned about, validation goes on
            return;
        }
        Cache cache = cacheManager.getCache(cacheIdToCheck);
        if (cache == null) {
            if (pipeConfig != null) {
                log.warn(warnPipesReferencesNonExistantCache, pipeConfig.getName());
            } else {
                log.warn(warnCacheReferencesNonExistantCache);
            }
            // When reached from the constructor, this aborts the remaining validation and leaves
            // applyDisabledCaches unrun.
            throw new ProxyConfigurationException("No ehcache cache with the id [" + cacheIdToCheck
                    + "] has been found");
        }
    }

    /**
     * Single point mapping a cache config to its ehcache cache name. It is used by lookup,
     * creation and retrieval, so a subclass can change the naming in one place.
     */
    protected String getCacheRefId(CacheConfig cacheConfig) {
        return cacheConfig.getRefId();
    }

    @Override
    public void addProxyResponse(CacheConfig cacheConfig, ProxyContext proxyContext, ProxyResponse proxyResponse) {
        // Responses with status 400 or above are never stored, checked before any config is looked
        // at.
        if (proxyResponse.getStatusCode() >= 400) {
            return;
        }
        if (cacheConfig == null || !cacheConfig.isEnabled() || !proxyContext.isCached()) {
            log.debug("cache not enabled");
            return;
        }
        try {
            // Stores a clone rather than the caller's object, so later changes to the caller's
            // response do not alter the cached entry.
            proxyResponse = proxyResponse.clone();
        } catch (CloneNotSupportedException e) {
            throw new ProxyException(e);
        }
        // Creates the cache with default settings if no cache with the ref id is registered yet.
        Cache cache = getOrCreateCache(cacheConfig);
        String cacheKey = proxyContext.getCacheKey().toString();
        Element element = new Element(cacheKey, proxyResponse);
        long expireDate = getExpireHeaderDateInMillis(proxyResponse);
        long actualDate = getDateHeaderInMillis(proxyResponse);
        // Time to live comes from Expires minus Date, e.g. Expires 10:05:00 and Date 10:00:00
        // gives 300000 ms, so 300 s; a missing Expires (-1), or an Expires earlier than Date or
        // less than a second after it, keeps the cache defaults (a time to live of 0 would never
        // expire).
        long expireTimeInMillis = expireDate - actualDate;
        if ((expireDate != -1) && (expireTimeInMillis >= 1000)) {
            // Integer division truncates, so 1999 ms becomes 1 s.
            int expireTimeInSeconds = (int) (expireTimeInMillis / 1000);
            if (log.isDebugEnabled()) {
                log.debug("Cache expire time from response headers = " + expireTimeInSeconds);
            }
            element.setTimeToLive(expireTimeInSeconds);
        }
        if (log.isDebugEnabled()) {
            log.debug("response added to cache with CacheKey = [" + cacheKey + "]");
        }
        cache.put(element);
    }

    @Override
    public void putToCache(CacheConfig cacheConfig, Object objectKey, Object objectValue) {
        Cache cache = getOrCreateCache(cacheConfig);
        if (cache != null) {
            Element element = new Element(objectKey, objectValue);
            cache.put(element);
        }
    }

    @Override
    public void putToCache(String cacheId, Object objectKey, Object objectValue) {
        // Unlike the config overload, this never creates a cache; the value is dropped when no
        // cache has this id.
        Cache cache = cacheManager.getCache(cacheId);
        if (cache != null) {
            Element element = new Element(objectKey, objectValue);
            cache.put(element);
        }
    }

    @Override
    public Object getFromCache(String cacheId, Object key) {
        // A disabled cache reads as a miss before any lookup.
        if (disabledCaches.contains(cacheId)) {
            return null;
        }

        Cache cache = cacheManager.getCache(cacheId);
        if (cache != null) {
            Element element = cache.get(key);
            if (element != null) {
                return element.getObjectValue();
            }
        }

        return null;
    }

    @Override
    public void removeCaches() {
        // Removes every cache from the shared manager; disabledCaches is left unchanged.
        cacheManager.removalAll();
    }

    @Override
    public boolean removeCache(String cacheId) {
        // A null id returns false without touching the manager.
        if (cacheId != null) {
            Cache cache = cacheManager.getCache(cacheId);
            if (cache != null) {
                cacheManager.removeCache(cacheId);
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean removeFromCache(String cacheId, Object key) {
        Cache cache = cacheManager.getCache(cacheId);
        // Returns false both when the cache is absent and when the key is not in it.
        return cache != null && cache.remove(key);
    }

    /**
     * Synchronized so the check and the create run as one step; adding a second cache under an
     * existing name makes ehcache throw.
     */
    protected synchronized Cache getOrCreateCache(CacheConfig cacheConfig) {
        Cache cache = cacheManager.getCache(getCacheRefId(cacheConfig));
        if (cache == null) {
            cache = createCacheAndRegister(cacheConfig);
        }
        return cache;
    }

    /**
     * Fixed defaults: at most 100 elements in memory with LRU eviction, no disk overflow or
     * persistence, time to live and time to idle of 3600 s each, and a disk expiry interval of
     * 7200 s.
     */
    private Cache createCacheAndRegister(CacheConfig cacheConfig) {
        String name = getCacheRefId(cacheConfig);
        int maxElementsInMemory = 100;
        MemoryStoreEvictionPolicy memoryStoreEvictionPolicy = MemoryStoreEvictionPolicy.LRU;
        boolean overflowToDisk = false;
        String diskStorePath = null;
        boolean eternal = false;
        boolean diskPersistent = false;
        long diskExpiryThreadIntervalSeconds = (60 * 60 * 2);
        RegisteredEventListeners registeredEventListeners = null;
        int maxElementsOnDisk = 1000000;
        int diskSpoolBufferSizeMB = 30;
        long timeToLiveSeconds = (60 * 60);
        long timeToIdleSeconds = (60 * 60);

        Cache cache =
                new Cache(name, maxElementsInMemory, memoryStoreEvictionPolicy, overflowToDisk, diskStorePath,
                        eternal, timeToLiveSeconds, timeToIdleSeconds, diskPersistent,
                        diskExpiryThreadIntervalSeconds, registeredEventListeners, null, maxElementsOnDisk,
                        diskSpoolBufferSizeMB);
        cacheManager.addCache(cache);
        return cache;
    }

    /**
     * Parse Date http header, or Server time as fallback
     * 
     * @param proxyResponse the response holding the header
     * @return the date in milliseconds
     */
    private long getDateHeaderInMillis(ProxyResponse proxyResponse) {
        Header dateHeader = proxyResponse.getHeader("Date");
        return DateHeaderParser.parseDateHeaderInMillisecondsOrCurrentTime(dateHeader);
    }

    /**
     * parse Expires http header
     * 
     * @param proxyResponse the response holding the header
     * @return the expire date in milliseconds, or -1 if absent
     */
    private long getExpireHeaderDateInMillis(ProxyResponse proxyResponse) {
        Header expireDateHeader = proxyResponse.getHeader("Expires");
        // -1 is the sentinel addProxyResponse checks for to keep the cache default time to live.
        return DateHeaderParser.parseDateHeaderInMilliseconds(expireDateHeader, -1);
    }

    @Override
    public MutableProxyResponse getCachedProxyResponse(CacheConfig cacheConfig, ProxyContext proxyContext) {

        // Unlike addProxyResponse, the context's isCached flag is not checked on reads.
        if (cacheConfig == null || !cacheConfig.isEnabled()) {
            return null;
        }

        Element element = getCacheElement(cacheConfig, proxyContext);

        // An expired element that is still present counts as a miss.
        if (element == null || element.isExpired()) {
            return null;
        }

        log.debug("response retrieved from cache. CacheKey = [" + element.getKey() + "]");
        // The stored value must be a MutableProxyResponse, or the cast throws ClassCastException.
        MutableProxyResponse mutableProxyResponse = (MutableProxyResponse) element.getValue();
        try {
            // Each hit returns its own clone, so callers can modify the response without changing
            // the cached entry.
            mutableProxyResponse = mutableProxyResponse.clone();
        } catch (CloneNotSupportedException e) {
            throw new ProxyException(e);
        }
        return mutableProxyResponse;
    }

    private Element getCacheElement(CacheConfig cacheConfig, ProxyContext proxyContext) {
        Cache cache = cacheManager.getCache(getCacheRefId(cacheConfig));

        if (cache == null) {
            return null;
        }

        // Uses the same string form of the cache key as addProxyResponse, so both sides agree on
        // the element key.
        Element element = cache.get(proxyContext.getCacheKey().toString());

        if (element != null && log.isDebugEnabled()) {
            log.debug("cache timeToLive = " + element.getTimeToLive() + "; IsExpired = " + element.isExpired());
        }
        return element;
    }

    /**
     * Shuts down the static manager, which affects every adapter instance.
     */
    public void destroy() {
        cacheManager.shutdown();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The first instance to finish initialisation becomes INSTANCE, and later instances leave
        // it unchanged.
        if (INSTANCE == null) {
            synchronized (EhCacheAdapter.class) {
                INSTANCE = this;
            }
        } else {
            log.debug("Cache adapter already configured, skipping");
        }
    }

    /**
     * Returns null until some instance has run afterPropertiesSet.
     */
    public static EhCacheAdapter getInstance() {
        return INSTANCE;
    }

}
