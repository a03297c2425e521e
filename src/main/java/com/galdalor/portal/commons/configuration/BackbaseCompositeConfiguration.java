/*
 * Wraps an Apache Commons CompositeConfiguration so several BackbaseConfiguration instances can be
 * stacked and queried as one. Adding or removing a wrapper passes its inner configuration to the
 * composite, and a key is answered by the first added configuration that holds it.
 */
package com.galdalor.portal.commons.configuration;

import org.apache.commons.configuration.CompositeConfiguration;

public class BackbaseCompositeConfiguration extends BackbaseConfiguration {

    public BackbaseCompositeConfiguration() {
        super(new CompositeConfiguration());
    }

    public void addConfiguration(BackbaseConfiguration backbaseConfiguration) {
        getCompositeConfiguration().addConfiguration(backbaseConfiguration.configuration);
    }

    public void removeConfiguration(BackbaseConfiguration backbaseConfiguration) {
        getCompositeConfiguration().removeConfiguration(backbaseConfiguration.configuration);
    }

    public int getNumberOfConfigurations() {
        return getCompositeConfiguration().getNumberOfConfigurations();
    }

    /**
     * The constructor always installs a CompositeConfiguration, and this cast depends on that.
     */
    private CompositeConfiguration getCompositeConfiguration() {
        return (CompositeConfiguration) configuration;
    }
}
