package com.galdalor.portal.foundation.presentation.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.ehcache.CacheManager;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.ApplicationContext;

/**
 * Lookups in the application context.
 */
public final class ApplicationContextUtils {

    private ApplicationContextUtils() {
    }

    /**
     * Finds the EhCache cache managers of the context and its ancestors: those declared as beans and those behind a
     * Spring {@link EhCacheCacheManager}. Each manager is listed once.
     *
     * @param applicationContext the context
     * @return the cache managers
     */
    public static Collection<CacheManager> retrieveCacheManagersFromApplicationContext(
            final ApplicationContext applicationContext) {
        // A LinkedHashSet drops a manager found both as a bean and behind a Spring manager,
        // keeping bean managers first.
        Set<CacheManager> cacheManagers = new LinkedHashSet<>(
                BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, CacheManager.class).values());
        for (EhCacheCacheManager springCacheManager : BeanFactoryUtils
                .beansOfTypeIncludingAncestors(applicationContext, EhCacheCacheManager.class).values()) {
            // A Spring manager without an EhCache manager is skipped, so the result never holds
            // null.
            if (springCacheManager.getCacheManager() != null) {
                cacheManagers.add(springCacheManager.getCacheManager());
            }
        }
        return cacheManagers;
    }
}
