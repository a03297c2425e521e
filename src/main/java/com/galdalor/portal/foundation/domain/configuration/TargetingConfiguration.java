/*
 * Decides during bean initialisation whether the Spring profile "targeting" becomes active, using
 * the key "targeting.enabled" in the "optional" subset of the shared configuration. A true value
 * adds the profile. A false value leaves it out. A missing key also adds the profile. If reading
 * the keys or the value throws NoSuchElementException, nothing is added and only a debug event is
 * logged.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

public class TargetingConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TargetingConfiguration.class);

    private ConfigurableEnvironment environment;
    @Autowired
    @Qualifier("backbaseConfiguration")
    BackbaseConfiguration backbaseConfiguration;

    public TargetingConfiguration(ConfigurableEnvironment environment, BackbaseConfiguration backbaseConfiguration) {
        this.environment = environment;
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {

        // Only keys in this subset are scanned; the loop below compares each one with the exact
        // string "targeting.enabled".
        BackbaseConfiguration optionalConfig = this.backbaseConfiguration.subset("optional");

        Iterator<String> subConfig = optionalConfig.getKeys();
        try {
            while (subConfig.hasNext()) {
                String key = subConfig.next();
                // The first match settles the outcome, and the return skips the default activation
                // after the loop. For example, with keys [a, targeting.enabled=false], the second
                // key matches, getBoolean gives false, and the method returns without adding the
                // profile.
                if ("targeting.enabled".equals(key)) {
                    if (optionalConfig.getBoolean(key)) {
                        this.environment.addActiveProfile("targeting");
                    }
                    return;
                }
            }
            // Targeting is enabled by default when the key is absent
            this.environment.addActiveProfile("targeting");
        } catch (NoSuchElementException configException) {
            // Reached if next() or getBoolean throws NoSuchElementException; no profile is added
            // here, so targeting stays off on this path.
            LOGGER.debug(LogEvents.WARN.TARGETING_CONFIGURATION_CORRUPTED);
        }
    }
}
