/*
 * Listens on the JCache behind the Spring cache named "urlLevelCache" and turns each expired or
 * removed entry into a UrlLevelCacheRemovalEvent sent through the EventDispatcher. Spring calls
 * afterPropertiesSet after the constructor has set the dispatcher and cache manager, and that
 * method looks up the cache and registers this bean as an entry listener. Both onExpired and
 * onRemoved log each event and hand it to signalElementRemoval, which casts the key to
 * UrlLevelCacheKey and dispatches the event.
 */
package com.galdalor.portal.foundation.business.caching.helper;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.UrlLevelCacheRemovalEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.io.Serializable;

import javax.cache.Cache;
import javax.cache.configuration.FactoryBuilder;
import javax.cache.configuration.MutableCacheEntryListenerConfiguration;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryExpiredListener;
import javax.cache.event.CacheEntryRemovedListener;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

/**
 * Listener that forwards cache removal events on the UrlLevelCache.
 */
@Component
public class UrlLevelCacheListener implements CacheEntryExpiredListener<Object, Object>,
        CacheEntryRemovedListener<Object, Object>, Serializable, InitializingBean {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UrlLevelCacheListener.class);

    private final EventDispatcher eventDispatcher;
    private final CacheManager cacheManager;

    @Autowired
    public UrlLevelCacheListener(EventDispatcher eventDispatcher, @Qualifier("cacheManager") CacheManager cacheManager) {
        this.eventDispatcher = eventDispatcher;
        this.cacheManager = cacheManager;
    }

    @Override
    public void onExpired(Iterable<CacheEntryEvent<?, ?>> cacheEntryEvents) {
        // The cache may deliver several events in one batch, and each one is forwarded separately.
        for (CacheEntryEvent<?, ?> element : cacheEntryEvents) {
            LOGGER.debug("onExpired({},{})", element.getSource().getName(), element.getKey());
            signalElementRemoval(element);
        }
    }

    @Override
    public void onRemoved(Iterable<CacheEntryEvent<?, ?>> cacheEntryEvents) {
        for (CacheEntryEvent<?, ?> element : cacheEntryEvents) {
            LOGGER.debug("onRemoved({},{})", element.getSource().getName(), element.getKey());
            signalElementRemoval(element);
        }
    }

    private void signalElementRemoval(Cache.Entry<?, ?> element) {
        // The cast assumes this cache holds only UrlLevelCacheKey keys; any other key type raises
        // ClassCastException here.
        UrlLevelCacheKey cacheKey = (UrlLevelCacheKey) element.getKey();
        UrlLevelCacheRemovalEvent cacheRemovalEvent = new UrlLevelCacheRemovalEvent(cacheKey);
        try {
            eventDispatcher.dispatchEvent(cacheRemovalEvent);
        } catch (EventHandlerException e) {
            LOGGER.warn(LogEvents.WARN.ERROR_HANDLING_CACHE_EVENT, new Object[]{cacheKey, e.getMessage(), e});
        }
    }

    /**
     * Programmatic registration of the cache event listener.
     * <p>
     * Performs a cast to javax.cache.Cache in order to be able to use additional methods (registerCacheEntryListener)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() {
        LOGGER.debug("Registering cache event listener");

        org.springframework.cache.Cache cache = cacheManager.getCache("urlLevelCache");
        // If no cache of that name exists, an error is logged and no listener is registered, so no
        // removal from that cache is signalled.
        if (cache == null) {
            LOGGER.error(LogEvents.ERROR.URLLEVEL_CACHE_RETRIEVAL_FAILED, new Object[]{"urlLevelCache"});
        } else {
            Cache<Object, Object> jCache = (Cache<Object, Object>) cache.getNativeCache();
            // The configuration supplies a factory that yields this bean, no event filter, old
            // values requested, and synchronous delivery.
            jCache.registerCacheEntryListener(new MutableCacheEntryListenerConfiguration(FactoryBuilder.factoryOf(this),
                    null, true, true));
            LOGGER.info("Registered cache event listener to urlLevelCache");
        }
    }
}
