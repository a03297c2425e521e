package com.galdalor.portal.foundation.business.caching.helper;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.UrlLevelCacheRemovalEvent;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Listens for cache removal and cache expiration events. Whenever such an event
 * occurs this listener publishes a {@link UrlLevelCacheRemovalEvent} with the
 * cache key of the removed or expired cache element. The dispatching is done
 * through the {@link EventDispatcher}.
 */
@Component
public class UrlLevelCacheListener extends CacheEventListenerAdapter implements InitializingBean {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UrlLevelCacheListener.class);

  private final EventDispatcher eventDispatcher;

  private final CacheManager cacheManager;

  /**
   * Constructor.
   * @param eventDispatcher dispatcher of the event signaling cache element removal
   * @param cacheManager the EhCache cache manager
   */
  @Autowired
  public UrlLevelCacheListener(EventDispatcher eventDispatcher, @Qualifier("ehCache") CacheManager cacheManager) {
    this.eventDispatcher = eventDispatcher;
    this.cacheManager = cacheManager;
  }

  /**
   * A CacheElement has been expired.
   * 
   * @param pCache
   *            the cache sending the notification
   * @param pElement
   *            the element which has just been expired, or could not be
   *            expired, as the node is an invalid state
   */
  @Override
  public void notifyElementExpired(Ehcache pCache, Element pElement) {
    LOGGER.debug("nofityELementExpired({},{})", pCache.getName(), pElement.getKey());
    // Expiry is handled the same as removal, so one expired element may signal once here and once
    // more through notifyElementRemoved.
    signalElementRemoval(pElement);

  }

  /**
   * Element was removed from the Cache. This also occurs when an element is
   * expired, evicted or removed.
   * 
   * @param pCache
   *            the cache sending the notification
   * @param pElement
   *            The element which was removed
   */
  @Override
  public void notifyElementRemoved(Ehcache pCache, Element pElement) {
    LOGGER.debug("nofityELementRemoved({},{})", pCache.getName(), pElement.getKey());
    signalElementRemoval(pElement);
  }
  
  private void signalElementRemoval(Element pElement) {
    // The cast assumes only UrlLevelCacheKey keys are stored in the cache this listener is
    // registered on; any other key type throws ClassCastException.
    UrlLevelCacheKey cacheKey = (UrlLevelCacheKey) pElement.getKey();
    UrlLevelCacheRemovalEvent cacheRemovalEvent = new UrlLevelCacheRemovalEvent(cacheKey);
    try {
      // A failing handler is logged as a warning and not rethrown, so a cache removal never fails
      // because of its listeners.
      eventDispatcher.dispatchEvent(cacheRemovalEvent);
    } catch (EventHandlerException e) {
      LOGGER.warn(LogEvents.WARN.ERROR_HANDLING_CACHE_EVENT, cacheKey, e.getMessage(), e);
    }
  }

  /**
   * register the cache event listener to the URL level cache.
   */
  @Override
  public void afterPropertiesSet() throws BeansException {
    LOGGER.debug("registering cache event listener");
    Cache urlLevelCache = cacheManager.getCache("urlLevelCache");
    // A missing cache is logged, not thrown, so the context still starts, but no removal events
    // will be published.
    if (urlLevelCache == null) {
      LOGGER.error(LogEvents.ERROR.URLLEVEL_CACHE_RETRIEVAL_FAILED, "urlLevelCache");
    } else {
      // Registration happens once here, after construction, when the injected cache manager is in
      // place.
      urlLevelCache.getCacheEventNotificationService().registerListener(this);
      LOGGER.info(String.format("Registered cache event listener to [%s]", 
          "urlLevelCache"));
    }
  }
  
}
