/*
 * Supplies Hibernate with its query cache by building a FoundationQueryCache for each region
 * Hibernate asks for.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.cache;

import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cache.spi.QueryCache;
import org.hibernate.cache.spi.QueryCacheFactory;
import org.hibernate.cache.spi.UpdateTimestampsCache;
import org.hibernate.cfg.Settings;

public class FoundationQueryCacheFactory implements QueryCacheFactory {

    @Override
    public QueryCache getQueryCache( String regionName,
                                     UpdateTimestampsCache updateTimestampsCache,
                                     Settings settings,
                                     Properties props ) throws HibernateException {

        // A new cache is made on every call, with the region name passed last, after settings,
        // properties and the timestamps cache.
        return new FoundationQueryCache(settings, props, updateTimestampsCache, regionName);
    }
}
