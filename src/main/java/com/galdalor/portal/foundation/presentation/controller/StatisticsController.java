/*
 * Serves two read-only statistics pages by gathering Hibernate and EhCache figures into a map that
 * is handed to a view under the single attribute "model". The Hibernate page passes the session
 * factory's Statistics object through unchanged. The cache page walks every cache of every
 * CacheManager found in the application context, then every mapped entity that has second-level
 * cache statistics. It turns each one into a FoundationCacheStatistics kept in sets sorted by
 * cache name. Both handlers rely on Spring having injected the session factory and the application
 * context through the two setters before any request arrives.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.statistics.FoundationCacheStatistics;
import com.galdalor.portal.foundation.presentation.util.ApplicationContextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Statistics controller that will generate statistics pages when requests are initiated at <code>/ps_statistics
 * </code> paths.
 */
@Controller
public class StatisticsController implements ApplicationContextAware {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(StatisticsController.class);

    /**
     * Supplies both the raw Statistics object and the entity metadata used to look up second-level
     * cache statistics.
     */
    private SessionFactory sessionFactory;
    /**
     * Set by Spring through setApplicationContext and searched for CacheManager beans on each
     * cache page request.
     */
    private ApplicationContext applicationContext;

    /**
     * Injects the <code>SessionFactory</code> for Hibernate.
     * 
     * @param pSessionFactory
     *            Instance of the <code>SessionFactory</code>.
     */
    @Autowired
    @Qualifier("sessionFactory")
    public void setSessionFactory(final SessionFactory pSessionFactory) {
        this.sessionFactory = pSessionFactory;
    }

    /**
     * Mapping for the hibernate statistics page.
     * 
     * @return ModelAndView rendered Hibernate statistics page.
     */
    @RequestMapping(value = "/ps_statistics/hibernate", method = RequestMethod.GET)
    public ModelAndView getHibernateStatistics() {
        final Map<String, Object> model = new HashMap<String, Object>();
        final Statistics statistics = sessionFactory.getStatistics();
        model.put("statistics", statistics);

        // The whole map is wrapped as one model object named "model", so the view reaches the
        // statistics inside that map rather than as a top-level attribute.
        return new ModelAndView("hibernate_statistics", "model", model);
    }

    /**
     * Mapping for the EhCache statistics page.
     * 
     * @return ModelAndView rendered EhCache statistics page.
     */
    @RequestMapping(value = "/ps_statistics/ehcache", method = RequestMethod.GET)
    public ModelAndView getEhCacheStatistics() {
        final Map<String, Object> model = new HashMap<String, Object>();
        // Sorted by cacheName, case-sensitive and ascending; because a TreeSet treats entries that
        // compare equal as duplicates, a second cache with the same name from another CacheManager
        // is dropped.
        Set<FoundationCacheStatistics> statisticsArrayList = new TreeSet<FoundationCacheStatistics>(
                new PropertyComparator("cacheName", false, true));
        final Collection<CacheManager> cacheManagers = ApplicationContextUtils.retrieveCacheManagersFromApplicationContext(applicationContext);

        for (CacheManager cacheManager : cacheManagers) {
            final String[] cacheNames = cacheManager.getCacheNames();

            for (String cacheName : cacheNames) {
                // The cache is looked up first through getEhcache and, only if that yields null,
                // through getCache, so a cache found by either call appears on the page.
                Ehcache cache = cacheManager.getEhcache(cacheName);
                if (cache == null) {
                    cache = cacheManager.getCache(cacheName);
                }
                if (cache == null) {
                    // A name with no retrievable instance is logged and skipped, so the page still
                    // renders.
                    LOGGER.info("No instance of 'Cache' or 'Ehcache' with name: {} found in CacheManager. "
                            + "This cache will not be visible on statistics page. "
                            + "Underlying cause of why cache is missing should be investigated.", cacheName);
                } else {
                    // Hit, miss, heap, disk, size and eviction figures are read from EhCache's
                    // statistics; the two 0L arguments fill slots for which no EhCache figure is
                    // passed.
                    final FoundationCacheStatistics ehcacheCacheStats = new FoundationCacheStatistics(cache
                            .getStatistics().getAssociatedCacheName(), cache.getStatistics().cacheHitCount(), cache
                            .getStatistics().cacheMissCount(), cache.getStatistics().localHeapHitCount(), cache
                            .getStatistics().localHeapMissCount(), cache.getStatistics().localDiskHitCount(), cache
                            .getStatistics().localDiskMissCount(), 0L, cache.getStatistics().getSize(),
                            cache.getStatistics().cacheEvictedCount(), 0L);
                    statisticsArrayList.add(ehcacheCacheStats);
                }
            }
        }
        // A separate set with the same ordering and duplicate rule, holding the Hibernate
        // second-level cache entries.
        Set<FoundationCacheStatistics> foundationCacheStatistics = new TreeSet<FoundationCacheStatistics>(
                new PropertyComparator("cacheName", false, true));

        final Map<String, ClassMetadata> allClassMetadata = sessionFactory.getAllClassMetadata();
        for (Map.Entry<String, ClassMetadata> classMetadataEntry : allClassMetadata.entrySet()) {
            ClassMetadata classMetadata = classMetadataEntry.getValue();
            // Entities without a name are skipped, since the entity name is the key for the
            // statistics lookup.
            if (StringUtils.hasText(classMetadata.getEntityName())) {
                SecondLevelCacheStatistics secondLevelCacheStatistics = sessionFactory.getStatistics()
                        .getSecondLevelCacheStatistics(classMetadata.getEntityName());
                // A null result leaves the entity off the page rather than adding an empty entry.
                if (secondLevelCacheStatistics != null) {
                    // The element count is memory plus disk, e.g. 120 in memory and 30 on disk
                    // gives 150; the heap and disk hit and miss slots are zero because only
                    // overall hit and miss counts are taken here.
                    final FoundationCacheStatistics hibernateSLCacheStats = new FoundationCacheStatistics(
                            classMetadata.getEntityName(), secondLevelCacheStatistics.getHitCount(),
                            secondLevelCacheStatistics.getMissCount(), 0L, 0L, 0L, 0L, secondLevelCacheStatistics.getSizeInMemory(),
                            secondLevelCacheStatistics.getElementCountInMemory() + secondLevelCacheStatistics.getElementCountOnDisk(),
                            0L, 0L);
                    foundationCacheStatistics.add(hibernateSLCacheStats);
                }
            }
        }
        // The view receives two separately sorted sets under these keys, one for each source.
        model.put("foundationCacheStatistics", foundationCacheStatistics);
        model.put("ehCacheStatistics", statisticsArrayList);

        return new ModelAndView("ehcache_statistics", "model", model);
    }

    @Override
    public void setApplicationContext(final ApplicationContext pApplicationContext) throws BeansException {
        // Spring calls this during bean setup because the class implements
        // ApplicationContextAware.
        this.applicationContext = pApplicationContext;
    }
}
