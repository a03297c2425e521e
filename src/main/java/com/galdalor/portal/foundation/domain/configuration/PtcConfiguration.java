package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This configuration is used to activate the correct Ptc configuration profile. When the
 * configured property is not set, the "ptc-local" profile is activated.
 *
 * The PtcConfiguration should be provided with an
 * {@link org.springframework.core.env.ConfigurableEnvironment}.
 */
public class PtcConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PtcConfiguration.class);
    private String activeProfileProperty;
    private ConfigurableEnvironment environment;

    @Autowired
    @Qualifier(value = "backbaseConfiguration")
    private BackbaseConfiguration backbaseConfiguration;

    /**
     * Leaves the property name and environment unset, so afterPropertiesSet needs the other
     * constructor.
     */
    public PtcConfiguration() {
    }

    /**
     * Creates the PtcConfiguration.
     *
     * @param activeProfileProperty - The name of the property of the PTC configuration.
     * @param environment - the environment in which the profile is activated.
     * @param aBackbaseConfiguration - the Backbase configuration.
     */
    public PtcConfiguration(
            final String activeProfileProperty,
            final ConfigurableEnvironment environment,
            final BackbaseConfiguration aBackbaseConfiguration) {

        this.activeProfileProperty = activeProfileProperty;
        this.environment = environment;
        this.backbaseConfiguration = aBackbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        String activeProfile = backbaseConfiguration.getString(this.activeProfileProperty);
        if (activeProfile != null) {
            LOGGER.info("Activating Ptc profile {}.", activeProfile);
            environment.addActiveProfile(activeProfile);
        } else {
            LOGGER.info("Configuration {} not found, activating {} profile.",
                    activeProfileProperty, "ptc-local");
            // "ptc-local" is activated when the property is absent, so some Ptc profile is always
            // active.
            environment.addActiveProfile("ptc-local");
        }
    }
}
