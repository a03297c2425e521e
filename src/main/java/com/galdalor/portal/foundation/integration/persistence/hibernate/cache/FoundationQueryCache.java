/*
 * Hibernate query cache that decides per region whether entries are natural-key lookups, instead
 * of trusting each caller. A cache built for the region named by the constant below sends true as
 * the natural-key flag on every get and put, and trims multi-row results before storing them;
 * every other region sends false.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.cache;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.cache.internal.StandardQueryCache;
import org.hibernate.cache.spi.QueryKey;
import org.hibernate.cache.spi.UpdateTimestampsCache;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.Type;

/**
 * Extension of the standard hibernate query cache to enable us to 
 * override its behaviour.
 */
public class FoundationQueryCache extends StandardQueryCache {
  public static final String QUERY_BY_NATURAL_ID_CACHE = "queryByNaturalIdCache";

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationQueryCache.class);

  /**
   * Set only in the constructor, so it is fixed per instance and replaces the caller's
   * isNaturalKeyLookup in both get and put.
   */
  private boolean useNaturalKeyLookup;

  public FoundationQueryCache(Settings settings, Properties props,
      UpdateTimestampsCache updateTimestampsCache, String regionName) {
    super(settings, props, updateTimestampsCache, regionName);

    // Exact, case-sensitive match on the region name.
    if (QUERY_BY_NATURAL_ID_CACHE.equals(regionName)) {
      this.useNaturalKeyLookup = true;
    }
  }


  @Override
  public List get(QueryKey key, Type[] returnTypes, boolean isNaturalKeyLookup,
      Set spaces, SessionImplementor session) throws HibernateException {
    LOGGER.debug("Foundation query cache get key{}, for region {}", key, getRegion().getName());

    return super.get(key, returnTypes, this.useNaturalKeyLookup, spaces, session);
  }


  @Override
  public boolean put(QueryKey key, Type[] returnTypes, List result,
      boolean isNaturalKeyLookup, SessionImplementor session)
      throws HibernateException {
    List modifiedResult;
    // A three-row result is stored as a one-element list holding only the first row; empty and
    // single-row results are stored unchanged.
    if (useNaturalKeyLookup && result.size() > 1) {
      LOGGER.debug("Foundation query cache put key {}, for region {}, result size : {}",
          new Object[]{key, getRegion().getName(), result.size()});

      modifiedResult = new ArrayList();
      modifiedResult.add(result.get(0));
    } else {
      modifiedResult = result;
    }

    return super.put(key, returnTypes, modifiedResult, this.useNaturalKeyLookup, session);
  }
}
