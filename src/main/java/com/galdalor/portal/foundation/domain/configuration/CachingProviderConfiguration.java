/*
 * Activates one Spring profile during initialisation, chosen from the value configured for the
 * caching profile key. When that value is null, it activates the profile named default instead. It
 * adds to the environment's active profiles rather than replacing them, so it must run before the
 * beans that depend on the profile are selected.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Configures generic caching provider module via activating Spring profiles according to the
 * {@link #FOUNDATION_CACHING_PROFILE "foundation.caching.profile"} property.
 *
 */
public class CachingProviderConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CachingProviderConfiguration.class);

    private static final String FOUNDATION_CACHING_PROFILE = "foundation.caching.profile";
    /**
     * This name is added explicitly as an active profile, so beans bound to the default profile
     * become active even when other profiles are active too.
     */
    private static final String DEFAULT_PROFILE_NAME = "default";

    private final ConfigurableEnvironment environment;
    private final BackbaseConfiguration backbaseConfiguration;

    /**
     * Constructor.
     *
     * @param environment Spring environment.
     * @param backbaseConfiguration application configuration.
     */
    public CachingProviderConfiguration(ConfigurableEnvironment environment,
                                        BackbaseConfiguration backbaseConfiguration) {
        this.environment = environment;
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() {
        // Only null selects the fallback. Any other returned value, including an empty string, is
        // passed to addActiveProfile unchanged.
        String activeProfile = backbaseConfiguration.getString(FOUNDATION_CACHING_PROFILE);
        if (activeProfile != null) {
            LOGGER.info("Activating caching profile {}.", activeProfile);
            // For example, a value of jcache activates jcache and does not add default.
            environment.addActiveProfile(activeProfile);
        } else {
            LOGGER.info("Property {} was not configured, activating profile {}.",
                        FOUNDATION_CACHING_PROFILE, DEFAULT_PROFILE_NAME);
            environment.addActiveProfile(DEFAULT_PROFILE_NAME);
        }
    }
}
