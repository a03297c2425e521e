/*
 * Reads one flag, whether static resources may be cached, from the shared configuration once
 * during bean initialisation and exposes it through a getter, treating a missing key as false.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("resourceCacheConfiguration")
public class ResourceCacheConfiguration implements InitializingBean {

    public static final String FOUNDATION_STATIC_RESOURCE_CACHE_ENABLED = "foundation.static.resource.cache.enabled";

    private final BackbaseConfiguration backbaseConfiguration;

    private boolean resourceCacheEnabled;

    @Autowired
    public ResourceCacheConfiguration(@Qualifier("backbaseConfiguration") BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // This runs once after injection, so a change to the configuration value later is not seen
        // until the bean is created again.
        this.resourceCacheEnabled = backbaseConfiguration.getBoolean(FOUNDATION_STATIC_RESOURCE_CACHE_ENABLED, false);
    }

    public boolean isResourceCacheEnabled() {
        // Returns false until afterPropertiesSet has run, because the field starts at the Java
        // default.
        return this.resourceCacheEnabled;
    }
}
