package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;

/**
 * A [fallback-cache] element: the ehcache cache that keeps expired responses to serve while the
 * fresh ones are fetched, or when the target can't be reached.
 */
public class FallbackCacheConfig extends ParamConfigContainerImpl implements CacheConfig {

    private String refId;
    /**
     * Enabled by default; a fallback cache named by a cache but without its own element is created
     * with this default.
     */
    private boolean enabled = true;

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
}
