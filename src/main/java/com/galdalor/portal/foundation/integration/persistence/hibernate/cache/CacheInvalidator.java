package com.galdalor.portal.foundation.integration.persistence.hibernate.cache;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility class that allows one to invalidate all the caches with one
 * method call.
 */
@Component("cacheInvalidator")
public class CacheInvalidator {

  @Autowired
  private SessionFactory sessionFactory;

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CacheInvalidator.class);

  /**
   * Invalidates all the regions and collections related to all entities and
   * queries.
   */
  public void invalidateCache() {
    LOGGER.debug("Evicting entity regions");
    // Entity, collection and query regions are evicted separately; the three calls together clear
    // every second-level and query cache region of this session factory.
    sessionFactory.getCache().evictEntityRegions();
    LOGGER.debug("Evicting collection regions");
    sessionFactory.getCache().evictCollectionRegions();
    LOGGER.debug("Evicting query regions");
    sessionFactory.getCache().evictQueryRegions();
    LOGGER.debug("Evicted all regions");
  }

}
