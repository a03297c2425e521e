/*
 * Reads the cache warm-up switch and the pages file location once, in the constructor, and exposes
 * them through plain getters. Defaults are false and null. Enabling warm-up without a location
 * only logs a warning, so a caller can see isCacheWarmUpEnabled true while getPagesFileLocation
 * returns null.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("cacheWarmUpConfiguration")
public class CacheWarmUpConfiguration {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CacheWarmUpConfiguration.class);

    private final BackbaseConfiguration backbaseConfiguration;

    /**
     * Filled only by initProperties, and read back through isCacheWarmUpEnabled, which unboxes it.
     */
    private Boolean cacheWarmUpEnabled;
    private String pagesFileLocation;

    private static final String PROPERTY_PREFIX = "foundation.cacheWarmUp.";
    private static final String IS_ENABLED = PROPERTY_PREFIX + "enabled";
    private static final String PAGES_FILE_LOCATION = PROPERTY_PREFIX + "pages.location";

    @Autowired
    public CacheWarmUpConfiguration(@Qualifier("backbaseConfiguration") BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
        // Runs inside the constructor, so both values are fixed when the bean is created and later
        // configuration changes are not picked up.
        initProperties();
    }

    private void initProperties() {
        cacheWarmUpEnabled = backbaseConfiguration.getBoolean(IS_ENABLED, false);
        pagesFileLocation = backbaseConfiguration.getString(PAGES_FILE_LOCATION, null);
        // For example, enabled set to true with no pages.location key gives a null location and
        // logs the warning, but warm-up stays enabled.
        if (cacheWarmUpEnabled && pagesFileLocation == null) {
            LOGGER.warn(LogEvents.WARN.CACHE_WARM_UP_PAGES_FILE_UNDEFINED);
        }
    }

    public boolean isCacheWarmUpEnabled() {
        return cacheWarmUpEnabled;
    }

    public String getPagesFileLocation() {
        return pagesFileLocation;
    }

}
