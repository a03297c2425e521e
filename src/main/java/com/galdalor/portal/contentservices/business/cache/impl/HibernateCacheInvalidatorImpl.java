/*
 * Empties Hibernate's caches through the injected SessionFactory by evicting the entity,
 * collection and query regions in turn, logging at debug level before each step and after all
 * three.
 */
package com.galdalor.portal.contentservices.business.cache.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.cache.HibernateCacheInvalidator;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("hibernateCacheInvalidator")
public class HibernateCacheInvalidatorImpl implements HibernateCacheInvalidator {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(HibernateCacheInvalidatorImpl.class);

    private SessionFactory sessionFactory;

    /**
     * Spring injects the SessionFactory through this constructor; it is kept for the bean's
     * lifetime, and each invalidate() call fetches its Cache again.
     */
    @Autowired
    public HibernateCacheInvalidatorImpl(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;

    }
    
    @Override
    public void invalidate() {
        LOGGER.debug("Evicting entity regions");
        // Each step clears every region of that kind rather than a single entity or query; if one
        // step throws, the later kinds stay cached and the exception reaches the caller.
        sessionFactory.getCache().evictEntityRegions();
        LOGGER.debug("Evicting collection regions");
        sessionFactory.getCache().evictCollectionRegions();
        LOGGER.debug("Evicting query regions");
        sessionFactory.getCache().evictQueryRegions();
        LOGGER.debug("Evicted all regions");
    }

}
