/*
 * Reads web-cache settings through ApplicationConfiguration. The enabled flag and the page list
 * are cached in fields after their first lookup, while the expiry time is looked up on every call.
 */
package com.galdalor.portal.foundation.domain.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * The Cache Configuration wraps around ApplicationConfiguration and adds cache settings for the Foundation
 * caching mechanisms.
 *
 */
@Component(value = "backbaseCacheConfiguration")
public class CacheConfiguration {

   private final ApplicationConfiguration applicationConfiguration;
   private String[] pagesToCacheArray;
   private Boolean webCacheEnabled;

   private static final String PROPERTY_PREFIX = "foundation.";

   //keys
   private static final String DEFAULT_EXPIRY_TIME_IN_SECONDS = PROPERTY_PREFIX + "cache.web.expiry.default";

   /**
    * Constructor
    */
   @Autowired
   public CacheConfiguration(ApplicationConfiguration pApplicationConfiguration) {
      this.applicationConfiguration = pApplicationConfiguration;
   }

   /**
    * @return wether the web cache is enabled
    */
   public boolean isWebCacheEnabled() {
      // Lazy and unsynchronized: the first call fixes the value for the bean's lifetime, and
      // concurrent first calls may each read it.
      if (webCacheEnabled == null) {
         webCacheEnabled = applicationConfiguration.getBoolean("foundation.cachingFilter.cache.web.enabled");
      }
      return webCacheEnabled;
   }

   /**
    * @return the default expirity time, in seconds
    */
   public int getDefaultExpiryTimeInSeconds() {
      Integer expiryTimeInSeconds = null;
      if (applicationConfiguration.containsKey(DEFAULT_EXPIRY_TIME_IN_SECONDS)) {
         expiryTimeInSeconds = applicationConfiguration.getInt(DEFAULT_EXPIRY_TIME_IN_SECONDS);
      }

      // A missing key gives 0 seconds.
      return expiryTimeInSeconds != null ? expiryTimeInSeconds : 0;
   }

   /**
    * @return a copy of the pages to cache
    */
   public String[] getPagesToCacheArray() {
      if (pagesToCacheArray == null) {
         pagesToCacheArray = applicationConfiguration.getStringArray(
                 "foundation.cachingFilter.cache.web.pagesToCacheList");

         // A null array from configuration is normalized to an empty one so the copy below works.
         if (pagesToCacheArray == null) {
            pagesToCacheArray = new String[0];
         }
      }

      // Callers get a copy, so changing the returned array cannot alter the cached list; e.g.
      // three configured pages yield a new three-element array on each call.
      String[] pagesToCache = new String[pagesToCacheArray.length];
      System.arraycopy(pagesToCacheArray, 0, pagesToCache, 0, pagesToCacheArray.length);
      return pagesToCache;
   }
}
