package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;

/**
 * The [ehcache-config] element: the location of the ehcache configuration file.
 */
public class EhCacheConfigImpl extends ParamConfigContainerImpl implements EhCacheConfig {

    /**
     * Kept as given; it is neither resolved nor checked here.
     */
    private String location;

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }
}
