package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This configuration is used by the Import/Export interface initialization. The appropriate profile
 * is enabled.
 *
 * This expects a ConfigurableEnvironment too to set the enabled profiles.
 *
 * Example:
 *
 * <pre>
 * {@code
 * <bean id="daoConfiguration" class="com.galdalor.portal.foundation.domain.configuration.ExportImportConfiguration">
 *     <constructor-arg value="daoConfiguration"/>
 *     <constructor-arg ref="environment"/>
 *     <constructor-arg ref="backbaseConfiguration"/>
 * </bean>
 * }
 * </pre>
 */
public class ExportImportConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ExportImportConfiguration.class);
    /**
     * Name of the property whose value is the profile to activate, not the profile itself.
     */
    private String activeProfileProperty;
    private ConfigurableEnvironment environment;

    @Autowired
    @Qualifier(value = "backbaseConfiguration")
    BackbaseConfiguration backbaseConfiguration;

    /**
     * Leaves the property name and environment unset, so afterPropertiesSet needs the other
     * constructor.
     */
    public ExportImportConfiguration() {
    }

    /**
     * @param activeProfileProperty - The name of the configuration property used to hold the
     * Import/Export mode
     * @param environment - the environment used to enable the profile
     * @param aBackbaseConfiguration - The Backbase configuration used to determine the right
     * profile.
     */
    public ExportImportConfiguration(
            String activeProfileProperty,
            ConfigurableEnvironment environment, BackbaseConfiguration aBackbaseConfiguration) {

        this.activeProfileProperty = activeProfileProperty;
        this.environment = environment;
        this.backbaseConfiguration = aBackbaseConfiguration;

    }

    @Override
    public void afterPropertiesSet() {
        // The value read is used as a profile name as it stands.
        String activeProfile = backbaseConfiguration.getString(activeProfileProperty);
        if (activeProfile != null) {
            LOGGER.info("Activating Export/Import profile {}.", activeProfile);
            environment.addActiveProfile(activeProfile);
        } else {
            LOGGER.info("Configuration {} not found, activating {} profile.", activeProfileProperty,
                    "ps-exportimport-none");
            // "ps-exportimport-none" is activated when the property is absent, so some
            // export/import profile is always active.
            environment.addActiveProfile("ps-exportimport-none");
        }
    }
}
