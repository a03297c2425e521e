/*
 * Builds a single EhCache CacheManager for Spring from a configuration resource. Spring first
 * injects the Backbase configuration and the resource loader. afterPropertiesSet then picks the
 * location, opens the resource and creates the manager; getObject serves that manager and destroy
 * shuts it down. The location comes from the constructor argument when that has text, otherwise
 * from the "foundation.ehcache.configuration.location" key.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import java.io.IOException;
import java.io.InputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * Factory bean creating an EhCache CacheManager.
 * The location of the ehcache configuration file is taken from the overriding location passed to the
 * constructor, or, when that is empty, from the property EH_CACHE_CONFIGURATION_LOCATION_KEY
 * in the backbase configuration.
 *
 */
public class ConfigurationEhCacheManagerFactoryBean implements FactoryBean<CacheManager>, DisposableBean, InitializingBean, ResourceLoaderAware {

   private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ConfigurationEhCacheManagerFactoryBean.class);
    private static final String EH_CACHE_CONFIGURATION_LOCATION_KEY = "foundation.ehcache.configuration.location";

   /**
    * Field injection, so Spring sets it after construction; it is only consulted when no
    * overriding location was given.
    */
   @Autowired
   @Qualifier("backbaseConfiguration")
   BackbaseConfiguration backbaseConfiguration;

   private CacheManager cacheManager;
   private ResourceLoader resourceLoader;
   private final String overridingConfigurationLocation;

   /**
    * No override: the location always comes from the Backbase configuration.
    */
   public ConfigurationEhCacheManagerFactoryBean() {
      overridingConfigurationLocation = null;
   }

   public ConfigurationEhCacheManagerFactoryBean(String anOverridingConfigurationLocation) {
      this.overridingConfigurationLocation = anOverridingConfigurationLocation;
   }



   @Override
    public void afterPropertiesSet() throws IOException, CacheException, BeanInitializationException {
        LOGGER.info("Initializing EhCache CacheManager");
      String cacheConfigurationLocation = getCacheConfigurationLocation();
      // Relies on setResourceLoader having been called first, which Spring does for
      // ResourceLoaderAware beans before afterPropertiesSet. The location string may carry a
      // prefix such as classpath: that the loader resolves.
      Resource resource = resourceLoader.getResource(cacheConfigurationLocation);

      if (LOGGER.isInfoEnabled()) {
         // Resource.getURI throws IOException when the resource cannot be expressed as a URI,
         // which then fails initialization; the call is skipped when info logging is off.
         LOGGER.info("Reading EhCache configuration from: {}", resource.getURI());
      }

      // Closed in finally so the stream is released even if CacheManager.newInstance fails with a
      // CacheException.
      InputStream inputStream = null;
      try {
         inputStream = resource.getInputStream();
         this.cacheManager = CacheManager.newInstance(inputStream);
      } finally {
         if (inputStream != null) {
            inputStream.close();
         }
      }
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.info("Shutting down ehCache manager");
        this.cacheManager.shutdown();
    }

    @Override
    public CacheManager getObject() throws Exception {
        return this.cacheManager;
    }

    @Override
    public Class<?> getObjectType() {
        // Before initialization the declared type CacheManager.class is reported; afterwards, the
        // concrete class of the created manager.
        return (this.cacheManager != null ? this.cacheManager.getClass() : CacheManager.class);
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

   @Override
   public void setResourceLoader(ResourceLoader resourceLoader) {
      this.resourceLoader = resourceLoader;
   }

   private String getCacheConfigurationLocation() {
      String cacheConfigurationLocation;

      // hasText treats null, empty and whitespace-only overrides alike, e.g. "  " falls back to
      // the configuration key.
      if (StringUtils.hasText(overridingConfigurationLocation)) {
         cacheConfigurationLocation = overridingConfigurationLocation;
         LOGGER.debug("Cache Configuration location is defined in Spring");

      } else {
         cacheConfigurationLocation = backbaseConfiguration.getString(EH_CACHE_CONFIGURATION_LOCATION_KEY);
         LOGGER.debug("Cache Configuration location is not defined in Spring. Looking up in BackbaseConfiguration");
      }

      return cacheConfigurationLocation;
   }

}
