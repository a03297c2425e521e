/*
 * Loads resources as UTF-8 strings by two independent routes: fetchResource reads through the
 * plain ResourceDao on every call, and fetchAndCacheResource reads through the caching DAO
 * injected as widgetCachingResourceDao. clearCache acts on that caching DAO alone, so later cached
 * fetches read their resources again.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.WidgetLoaderBusinessService;
import com.galdalor.portal.foundation.integration.resource.CachingResourceDao;
import com.galdalor.portal.foundation.integration.resource.ResourceDao;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Implementation of the WidgetLoaderBusinessService
 * 
 */
@Service
public class WidgetLoaderBusinessServiceImpl implements WidgetLoaderBusinessService {

    /**
     * Plain reader, used by fetchResource.
     */
    private final ResourceDao resourceDao;
    /**
     * Caching reader, shared by fetchAndCacheResource and clearCache.
     */
    private final CachingResourceDao widgetCachingResourceDao;

    /**
     * Constructor
     * 
     * @param pResourceDao the resourceDao
     * @param pWidgetCachingResourceDao the widgetCachingResourceDao
     */
    @Autowired
    public WidgetLoaderBusinessServiceImpl(@Qualifier("resourceDao") final ResourceDao pResourceDao,
            @Qualifier("widgetCachingResourceDao") final CachingResourceDao pWidgetCachingResourceDao) {
        this.resourceDao = pResourceDao;
        this.widgetCachingResourceDao = pWidgetCachingResourceDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String fetchResource(final Resource resource) throws IOException {
        // The charset is fixed to UTF-8 whatever the resource declares.
        return resourceDao.fetchResourceAsString(resource, "UTF-8");
    }
    
    @Override
    public String fetchAndCacheResource(final Resource resource) throws IOException {
        // Same charset as fetchResource, so cached and uncached reads of one resource decode it
        // the same way.
        return widgetCachingResourceDao.fetchResourceAsString(resource, "UTF-8");
    }
    
    /**
     * Clear all cached widgets
     */
    @Override
    public void clearCache() {
        // Empties only the widget cache. Resources read through fetchResource are not affected.
        widgetCachingResourceDao.clearCache();
    }
}
