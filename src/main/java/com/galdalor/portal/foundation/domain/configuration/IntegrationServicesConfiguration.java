package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This configuration is used by the Integration Services to activate the appropriate profile.
 * IntegrationServicesConfiguration requires 3 arguments - the name of the property which is read
 * from {@link com.galdalor.portal.commons.configuration.BackbaseConfiguration} and contains the
 * profile name, the
 * {@link org.springframework.core.env.ConfigurableEnvironment} into which the profile is activated,
 * and the
 * {@link com.galdalor.portal.commons.configuration.BackbaseConfiguration} in which the property is
 * set.
 */
public class IntegrationServicesConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(IntegrationServicesConfiguration.class);
    private String activeProfileProperty;
    private ConfigurableEnvironment environment;
    private BackbaseConfiguration backbaseConfiguration;

    /**
     * This constructor ignores its argument, leaving every field null.
     */
    @Autowired
    public IntegrationServicesConfiguration(@Qualifier(value="backbaseConfiguration") BackbaseConfiguration pBackbaseConfiguration) {

    }

    public IntegrationServicesConfiguration(String pActiveProfileProperty,
            ConfigurableEnvironment pEnvironment,
            BackbaseConfiguration pBackbaseConfiguration) {

        activeProfileProperty = pActiveProfileProperty;
        environment = pEnvironment;
        backbaseConfiguration = pBackbaseConfiguration;

    }

    @Override
    public void afterPropertiesSet() {
        String activeProfile = backbaseConfiguration.getString(activeProfileProperty);

        // "integration-local" is activated when the property is absent, so some integration
        // profile is always active.
        if (activeProfile == null) {
            LOGGER.info("Configuration {} not found, activating {} profile.",
                    activeProfileProperty, "integration-local");
            environment.addActiveProfile("integration-local");
        } else {
            LOGGER.info("Activating Integration Services profile {}.", activeProfile);
            environment.addActiveProfile(activeProfile);
        }
    }
}
