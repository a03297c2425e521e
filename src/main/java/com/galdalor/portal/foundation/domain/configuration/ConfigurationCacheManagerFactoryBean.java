/*
 * Spring FactoryBean that builds a single JCache CacheManager from a configuration file. It uses
 * the provider class named at construction and a location read from backbaseConfiguration. Spring
 * supplies the ResourceLoader before afterPropertiesSet, which needs it to resolve the location.
 * afterPropertiesSet then creates the manager, getObject returns that same instance, and destroy
 * closes it at shutdown. The deprecated location key is checked first and wins over the current
 * key.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.caching.logging.LogEvents;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import java.io.IOException;

import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

public class ConfigurationCacheManagerFactoryBean
    implements FactoryBean<CacheManager>, DisposableBean, InitializingBean, ResourceLoaderAware {

  private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ConfigurationCacheManagerFactoryBean.class);
  private static final String CACHE_CONFIGURATION_LOCATION_KEY =
          "foundation.caching.configuration.location";

  @Deprecated
  private static final String EHCACHE_CONFIGURATION_LOCATION_KEY =
          "foundation.cache.ehcache.foundation.config";
  private final BackbaseConfiguration backbaseConfiguration;
  /**
   * Stays null until afterPropertiesSet has run. Until then getObject returns null and
   * getObjectType reports the interface.
   */
  private CacheManager cacheManager;
  /**
   * Injected through ResourceLoaderAware, which Spring calls before afterPropertiesSet.
   */
  private ResourceLoader resourceLoader;
  private final String cachingProviderClass;

  public ConfigurationCacheManagerFactoryBean(BackbaseConfiguration backbaseConfiguration,
          String cachingProviderClass) {
    this.backbaseConfiguration = backbaseConfiguration;
    this.cachingProviderClass = cachingProviderClass;
  }

  @Override
  public void afterPropertiesSet() throws IOException, BeanInitializationException {
    LOGGER.info("Initializing Cache CacheManager");

    String cacheConfigurationLocation = getCacheConfigurationLocation();
    // The location is a Spring resource string, so prefixes such as classpath: or file: decide
    // where the file is looked up.
    Resource resource = resourceLoader.getResource(cacheConfigurationLocation);
    // The guard avoids calling getURI just for a log message when info logging is off, since that
    // call can throw IOException.
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Creating Cache CacheManager using configuration from: {}", resource.getURI());
    }
    // JCache loads the provider by its fully qualified class name. A class that cannot be found or
    // is not a provider fails initialisation here.
    CachingProvider cachingProvider = Caching.getCachingProvider(cachingProviderClass);
    // The URI both identifies the manager and points the provider at its configuration. The
    // provider may return the same manager again for an equal URI and class loader.
    cacheManager = cachingProvider.getCacheManager(resource.getURI(), getClass().getClassLoader());
  }

  @Override
  public void destroy() {
    LOGGER.info("Closing cache manager");
    cacheManager.close();
  }

  @Override
  public CacheManager getObject() {
    return cacheManager;
  }

  @Override
  public Class<?> getObjectType() {
    // Spring can ask for the type before initialisation. Returning CacheManager.class then still
    // lets the bean be matched by type.
    return cacheManager != null ? cacheManager.getClass() : CacheManager.class;
  }

  @Override
  public boolean isSingleton() {
    // Returning true makes Spring cache the result of getObject, so every injection point shares
    // the one manager that destroy closes.
    return true;
  }

  @Override
  public void setResourceLoader(ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  /**
   * Cache configuration is taken from two possible properties. If EHCACHE_CONFIGURATION_LOCATION_KEY is present
   * it has priority and log a warning that is using a deprecated property.
   *
   * Otherwise CACHE_CONFIGURATION_LOCATION_KEY is returned.
   *
   * @return the location of the cache configuration
   */
  private String getCacheConfigurationLocation() {
    String cacheConfigurationLocation = backbaseConfiguration.getString(EHCACHE_CONFIGURATION_LOCATION_KEY);
    // hasText treats null, empty and whitespace-only values as absent. For example, a blank
    // deprecated property falls through to the current key.
    if (StringUtils.hasText(cacheConfigurationLocation)) {
      LOGGER.warn(LogEvents.WARN.USING_DEPRECATED_PROPERTY, EHCACHE_CONFIGURATION_LOCATION_KEY,
              CACHE_CONFIGURATION_LOCATION_KEY);
    } else {
      // If this key is also unset, the returned location may be null and is handed straight to
      // getResource.
      cacheConfigurationLocation = backbaseConfiguration.getString(CACHE_CONFIGURATION_LOCATION_KEY);
      LOGGER.debug("Cache Configuration location is taken from " + cacheConfigurationLocation);
    }
    return cacheConfigurationLocation;
  }

}
