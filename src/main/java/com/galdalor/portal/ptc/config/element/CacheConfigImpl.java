package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;

/**
 * A [cache] or [raw-response-cache] element: names an ehcache cache by its reference id and may
 * name a fallback cache, which the configuration builder links once all elements are read.
 */
public class CacheConfigImpl extends ParamConfigContainerImpl implements CacheConfig {

    private String refId;
    /**
     * Caches are on unless the element turns them off.
     */
    private boolean enabled = true;
    /**
     * The id as read from the file; the matching object below is set only after all files are
     * read, so it stays null during parsing.
     */
    private String fallbackCacheConfigId;
    private FallbackCacheConfig fallbackCacheConfig;

    @Override
    public String getRefId() {
        return refId;
    }

    @Override
    public void setRefId(String refId) {
        this.refId = refId;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFallbackCacheConfigId() {
        return fallbackCacheConfigId;
    }

    public void setFallbackCacheConfigId(String fallbackCacheConfigId) {
        this.fallbackCacheConfigId = fallbackCacheConfigId;
    }

    /**
     * @return the fallback cache, or null when none is named
     */
    public FallbackCacheConfig getFallbackCacheConfig() {
        return fallbackCacheConfig;
    }

    public void setFallbackCacheConfig(FallbackCacheConfig fallbackCacheConfig) {
        this.fallbackCacheConfig = fallbackCacheConfig;
    }
}
