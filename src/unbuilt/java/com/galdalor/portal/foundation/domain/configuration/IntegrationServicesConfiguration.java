/*
 * Activates exactly one integration-services profile when the bean is initialised. The profile is
 * the value of the backbase configuration key named by activeProfileProperty, or
 * "integration-local" when that key has no value.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

public class IntegrationServicesConfiguration implements InitializingBean {

    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(IntegrationServicesConfiguration.class);
    private String activeProfileProperty;
    /**
     * Filled by field injection when the single-argument constructor is used, and set directly by
     * the three-argument one.
     */
    @Autowired
    private ConfigurableEnvironment environment;
    private BackbaseConfiguration backbaseConfiguration;

    /**
     * Spring uses this constructor for the qualified configuration; activeProfileProperty stays
     * unset here.
     */
    @Autowired
    public IntegrationServicesConfiguration(@Qualifier("backbaseConfiguration") BackbaseConfiguration pBackbaseConfiguration) {
        this.backbaseConfiguration = pBackbaseConfiguration;
    }

    /**
     * Sets all three collaborators directly, so no injection is needed.
     */
    public IntegrationServicesConfiguration(String pActiveProfileProperty, ConfigurableEnvironment pEnvironment,
                                            BackbaseConfiguration pBackbaseConfiguration) {
        this.activeProfileProperty = pActiveProfileProperty;
        this.environment = pEnvironment;
        this.backbaseConfiguration = pBackbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        String activeProfile = backbaseConfiguration.getString(activeProfileProperty);
        // Only null selects the fallback; any other string, including an empty one, is used as the
        // profile name.
        if (activeProfile == null) {
            LOGGER.info("Configuration {} not found, activating {} profile.", activeProfileProperty, "integration-local");
            environment.addActiveProfile("integration-local");
        } else {
            LOGGER.info("Activating Integration Services profile {}.", activeProfile);
            environment.addActiveProfile(activeProfile);
        }
    }
}
