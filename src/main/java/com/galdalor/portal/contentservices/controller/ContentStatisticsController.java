package com.galdalor.portal.contentservices.controller;

import com.galdalor.commons.utils.MemoryUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;
import com.galdalor.portal.contentservices.repository.service.LastPublicationDateService;
import com.galdalor.portal.contentservices.statistics.ContentCacheStatistics;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The data for the pages containing runtime statistics are loaded from this class. For cache statistics gained through Hibernate,
 * the statistics will be set only when {@link org.hibernate.stat.Statistics#getSecondLevelCacheStatistics} has first been called
 * for a particular entity.
 * 
 */
@Controller
public class ContentStatisticsController {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentStatisticsController.class);

  /** The hibernate session factory. */
  private final SessionFactory sessionFactory;

  /** The last publication date service. */
  private final LastPublicationDateService lastPublicationDateService;

  /**
   * Creates a new <code>ContentStatisticsController</code>.
   * 
   * @param pSessionFactory
   *          the hibernate session factory.
   * @param pLastPublicationDateService
   *          the last publication date service.
   */
  @Autowired
  public ContentStatisticsController(@Qualifier("sessionFactory-content") SessionFactory pSessionFactory,
      LastPublicationDateService pLastPublicationDateService) {
    sessionFactory = pSessionFactory;
    lastPublicationDateService = pLastPublicationDateService;
  }

  /**
   * Loads all runtime statistics (cache hits, misses, etc.), and puts them in the model.
   * 
   * @return the model of the view.
   */
  @RequestMapping(value = "/cs_statistics/full_statistics", method = RequestMethod.GET)
  public @ResponseBody ModelMap getFullCSStatistics() {
    ModelMap contentModel = new ModelMap();
    contentModel.put("contentCacheStatistics", getCSHibernateSecondLevelCacheStatistics());
    contentModel.put("contentLastPublicationDateAsString", getCSLastPublicationDate());
    contentModel.put("contentMemoryStats", getCSMemoryStatistics());
    return contentModel;
  }

  /**
   * Returns a set holding cache statistics for every portal entity.
   * 
   * @return the cache statistics.
   */
  private Set<ContentCacheStatistics> getCSHibernateSecondLevelCacheStatistics() {

    // The comparator is case-insensitive and descending on cacheName. Because a TreeSet drops
    // elements it considers equal, two entries whose names differ only in case keep only the first
    // one added.
    Set<ContentCacheStatistics> contentCacheStatistics = new TreeSet<ContentCacheStatistics>(new PropertyComparator(
        "cacheName", false, true));

    Map<String, ClassMetadata> allClassMetadata = sessionFactory.getAllClassMetadata();
    for (Map.Entry<String, ClassMetadata> classMetadataEntry : allClassMetadata.entrySet()) {
      ClassMetadata classMetadata = classMetadataEntry.getValue();
      // Entities without a name are skipped, because the statistics lookup is keyed by entity
      // name.
      if (StringUtils.hasText(classMetadata.getEntityName())) {
        SecondLevelCacheStatistics secondLevelCacheStatistics = sessionFactory.getStatistics().getSecondLevelCacheStatistics(
            classMetadata.getEntityName());

        // Statistics can be null for an entity whose cache region has not been used yet, so such
        // entities are left out instead of being reported as zeros.
        if (secondLevelCacheStatistics != null) {
          // The element count adds the in-memory and on-disk counts; for example, 10 in memory and
          // 5 on disk are reported as 15. Fields that Hibernate does not supply are passed as
          // zero.
          ContentCacheStatistics hibernateSLCacheStats = new ContentCacheStatistics(classMetadata.getEntityName(),
              secondLevelCacheStatistics.getHitCount(), secondLevelCacheStatistics.getMissCount(), 0, 0, 0, 0,
              secondLevelCacheStatistics.getSizeInMemory(), secondLevelCacheStatistics.getElementCountInMemory()
              + secondLevelCacheStatistics.getElementCountOnDisk(), 0, 0);
          contentCacheStatistics.add(hibernateSLCacheStats);
        }
      }
    }
    return contentCacheStatistics;
  }

  /**
   * Returns the last publication date as a formatted string.
   * 
   * @return the last publication date, "Not set" if not set, or the error text if it could not be read.
   */
  private String getCSLastPublicationDate() {
    String lastPublicationDateAsString = null;
    try {
      LastPublicationDate lastPublicationDate = lastPublicationDateService.getLastPublicationDate();
      if (lastPublicationDate != null) {
        // The format includes milliseconds and the numeric zone offset, for example
        // 2000-01-01T12:00:00.000+0100. A new formatter is created on each call because
        // SimpleDateFormat is not thread-safe.
        lastPublicationDateAsString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(lastPublicationDate
            .getLastPublicationDate());
      }
    } catch (Exception ex) {
      LOGGER.warn(LogEvents.WARN.CACHE_NOT_FOUND, ex);
      // On failure the page shows the exception text instead of a date, so the statistics request
      // still succeeds.
      lastPublicationDateAsString = ex.toString();
    }
    // Null here means the service returned no record, which is shown as "Not set".
    return lastPublicationDateAsString == null ? "Not set" : lastPublicationDateAsString;
  }

  /**
   * Returns the memory statistics.
   * 
   * @return a map contain the memory name as key and it's entry as value.
   */
  private Map<String, String> getCSMemoryStatistics() {
    // A TreeMap orders the entries alphabetically by their descriptive key, so the display order
    // follows the label text.
    Map<String, String> memory = new TreeMap<String, String>();

    memory.put("Free memory (The total amount of memory currently available for current and future objects)",
        MemoryUtils.getFreeMemory());
    memory.put("Max memory (The maximum amount of memory that the virtual machine will attempt to use)",
        MemoryUtils.getMaxMemory());
    memory.put("Total memory (The total amount of memory currently available for current and future objects)",
        MemoryUtils.getTotalMemory());
    memory.put("Available processors", "" + MemoryUtils.getAvailableProcessors());

    return memory;
  }
}
