package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads portal property to see if it should expose/open a foundation wide CMIS api endpoint.
 * The property value is true by default, if not provided by the portal themselves.
 */
@Component("foundationCmisAvailabilityConfiguration")
public class FoundationCmisAvailabilityConfiguration implements InitializingBean {

    private static final String PROPERTY_PREFIX = "foundation.cmis.api.";

    //This flag indicates whether the cmis endpoint needs to be 'visible' or not
    public static final String IS_AVAILABLE = PROPERTY_PREFIX + "enabled";

    //default is true
    private boolean available = true;

    //internal foundation config
    @Autowired
    @Qualifier("backbaseConfiguration")
    protected BackbaseConfiguration backbaseConfiguration;

    public FoundationCmisAvailabilityConfiguration() {
    }

    public FoundationCmisAvailabilityConfiguration(BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        // Defaults to true when the property is absent, overriding any value passed to
        // setAvailable earlier.
        available = backbaseConfiguration.getBoolean(IS_AVAILABLE, true);
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Setting this after startup has effect; afterPropertiesSet overwrites it.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }
}
