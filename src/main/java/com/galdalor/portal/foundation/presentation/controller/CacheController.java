package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.RefreshedContentEvent;
import com.galdalor.portal.foundation.business.service.resolvers.DocumentResolver;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.integration.persistence.hibernate.cache.CacheInvalidator;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.ApplicationContextUtils;

import java.util.Arrays;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for clearing caches.
 */
@Controller("cacheController")
public class CacheController extends AbstractBaseController implements ApplicationContextAware {

    /**
     * Extends the raw base type, so response-building methods here are untyped.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CacheController.class);
    /**
     * Spring application context.
     */
    private ApplicationContext applicationContext;
    /**
     * The documentResolver used to refresh content items.
     */
    private DocumentResolver documentResolver;
    /**
     * The cacheInvalidator used to clear hibernate caches.
     */
    private CacheInvalidator cacheInvalidator;

    private EventDispatcher eventDispatcher;

    /**
     * Constructor.
     *
     * @param marshaller the {@link Marshaller} for the JAX2B context
     * @param pApplicationConfiguration the application configuration
     * @param documentResolver for resolving document content
     * @param cacheInvalidator for invalidating caches
     * @param eventDispatcher {@link EventDispatcher}
     */
    @Autowired
    public CacheController(@Qualifier("jax2BContext") Marshaller marshaller,
                           ApplicationConfiguration pApplicationConfiguration,
                           DocumentResolver documentResolver,
                           CacheInvalidator cacheInvalidator,
                           EventDispatcher eventDispatcher) {
        super(marshaller, pApplicationConfiguration);
        this.documentResolver = documentResolver;
        this.cacheInvalidator = cacheInvalidator;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Cache for contentItem needs to be refreshed.
     *
     * @param contextName - The parent item name.
     * @param reference  - The reference of the link document.
     */
    @RequestMapping(value = "/caches/all/portals/{contextName}/content/{reference}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void refreshCacheForContentItem(@PathVariable("contextName") String contextName, @PathVariable("reference") String reference) {
        // The content item is refreshed before the event is dispatched, so listeners see the new
        // content.
        this.documentResolver.refreshContentItem(contextName, reference);
        this.eventDispatcher.dispatchEvent(new RefreshedContentEvent());
    }

    /**
     * Clears the Ehcache cache with the given name.
     *
     * @param pCacheName the name of the Ehcache cache to clear
     * @throws FoundationException if no cache with this name is found
     */
    @RequestMapping(value = "/caches/{cacheName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearEhCache(@PathVariable("cacheName") String pCacheName) throws FoundationException {
        //get cache and check if null and that we got something back.
        Cache cache = getCache(pCacheName);
        // getCache returns null when no manager has the name, which turns into
        // CacheNotFoundException.
        if (cache == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_CONTROLLER_CACHE_NOT_FOUND, pCacheName);
            throw new CacheNotFoundException("Cache not setup with cacheName : " + pCacheName);
        }
        cache.removeAll();
    }

    /**
     * Clears all caches of all Ehcache cache managers.
     *
     * @throws FoundationException Foundation exceptions
     */
    @RequestMapping(value = "/caches/ehcache/", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearAllEhCaches() throws FoundationException {
        // Covers every Ehcache manager in the JVM, not only those from this application context.
        for (CacheManager cacheManager : CacheManager.ALL_CACHE_MANAGERS) {
            // The message string is built even when debug logging is off.
            LOGGER.debug("Clearing caches: " + Arrays.toString(cacheManager.getCacheNames()));
            cacheManager.clearAll();

        }
    }

    /**
     * Clear Hibernate cache.
     *
     * @throws FoundationException Foundation exceptions
     */
    @RequestMapping(value = "/caches/hibernate/", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearAllHibernateCaches() throws FoundationException {
        this.cacheInvalidator.invalidateCache();
    }
    
    /**
     * Clean the Object from the key.
     *
     * @param model     model
     * @param pCachename Ehcache name.
     * @param pCachekey  Ehcache Key.
     * @throws FoundationException Foundation exceptions
     */
    @RequestMapping(value = "/caches/{cachename}/{cachekey}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void cleanCacheByKey(ModelMap model,
                                @PathVariable("cachename") String pCachename,
                                @PathVariable("cachekey") String pCachekey) throws FoundationException {
        // The path variable is used as the cache key itself; a null key gives a not-found error.
        if (pCachekey != null) {
            Cache cache = getCache(pCachename);
            // An unknown cache name is ignored here without an error, unlike clearEhCache.
            if (cache != null) {
                cache.remove(pCachekey);
            }
        } else {
            throw new CacheNotFoundException("Cache key cannot be null");
        }
    }

    /**
     * Gets the specified cache.
     *
     * @param cacheName the name of the cache.
     * @return Cache or null if none is found with this name.
     */
    private Cache getCache(String cacheName) {
        Cache cache = null;
        // Managers are searched in the order returned; the first cache with the name wins, so a
        // same-named cache in a later manager is never reached.
        for (CacheManager cacheManager : ApplicationContextUtils.retrieveCacheManagersFromApplicationContext(applicationContext)) {
            cache = cacheManager.getCache(cacheName);
            if (cache != null) {
                break;
            }
        }
        return cache;
    }

    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext)
            throws BeansException {
        applicationContext = pApplicationContext;
    }

}
