/*
 * Activates exactly one export/import profile when the bean is initialised. The profile is the
 * value of the backbase configuration key named by activeProfileProperty, or
 * "ps-exportimport-none" when that key has no value.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

public class ExportImportConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ExportImportConfiguration.class);

    /**
     * Holds the name of the configuration key whose value is the profile; only the three-argument
     * constructor sets it.
     */
    private String activeProfileProperty;
    private ConfigurableEnvironment environment;
    @Autowired
    @Qualifier("backbaseConfiguration")
    BackbaseConfiguration backbaseConfiguration;

    /**
     * Leaves activeProfileProperty and environment unset; backbaseConfiguration comes from field
     * injection.
     */
    public ExportImportConfiguration() {
    }

    public ExportImportConfiguration(String activeProfileProperty, ConfigurableEnvironment environment,
                                     BackbaseConfiguration aBackbaseConfiguration) {
        this.activeProfileProperty = activeProfileProperty;
        this.environment = environment;
        this.backbaseConfiguration = aBackbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        String activeProfile = backbaseConfiguration.getString(activeProfileProperty);
        // Only a null value selects the fallback; any other string is passed on as the profile
        // name.
        if (activeProfile != null) {
            LOGGER.info("Activating Export/Import profile {}.", activeProfile);
            environment.addActiveProfile(activeProfile);
        } else {
            LOGGER.info("Configuration {} not found, activating {} profile.", activeProfileProperty, "ps-exportimport-none");
            environment.addActiveProfile("ps-exportimport-none");
        }
    }
}
