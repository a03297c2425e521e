/*
 * Spring factory bean that produces the application's ResourceReader. It hands back the injected
 * reader unchanged when resource caching is disabled in ResourceCacheConfiguration. When caching
 * is enabled, it wraps that reader in a CachingResourceReader backed by the given cache manager.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.configuration.ResourceCacheConfiguration;
import com.galdalor.portal.foundation.integration.resource.ResourceCacheManager;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import org.springframework.beans.factory.config.AbstractFactoryBean;

public class DelegatingResourceReaderFactory extends AbstractFactoryBean<ResourceReader> {

    private final ResourceReader resourceReader;
    private final ResourceCacheConfiguration resourceCacheConfiguration;
    private final ResourceCacheManager cacheManager;

    public DelegatingResourceReaderFactory(
            final ResourceReader resourceReader,
            final ResourceCacheConfiguration resourceCacheConfiguration,
            final ResourceCacheManager cacheManager) {
        this.resourceReader = resourceReader;
        this.resourceCacheConfiguration = resourceCacheConfiguration;
        this.cacheManager = cacheManager;
    }

    @Override
    public Class<?> getObjectType() {
        return ResourceReader.class;
    }

    /**
     * AbstractFactoryBean is a singleton by default, so this runs once and the caching flag is
     * read only at that moment. Changing the configuration later does not swap the reader.
     */
    @Override
    protected ResourceReader createInstance() throws Exception {
        if (!this.resourceCacheConfiguration.isResourceCacheEnabled()) {
            return this.resourceReader;
        }
        else {
            return new CachingResourceReader(this.resourceReader, this.cacheManager);
        }
    }
}
