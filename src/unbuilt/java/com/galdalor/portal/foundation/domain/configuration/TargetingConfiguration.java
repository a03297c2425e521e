/*
 * Decides whether the "targeting" profile is activated by scanning the "optional" configuration
 * subset for the key "targeting.enabled". When the key is present its boolean value alone decides
 * the outcome, and when it is absent targeting is activated by default. A NoSuchElementException
 * during the scan or lookup is logged at debug level and ends the method before any profile is
 * added.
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

    /**
     * The constructor sets both collaborators directly.
     */
    public TargetingConfiguration(ConfigurableEnvironment environment, BackbaseConfiguration backbaseConfiguration) {
        this.environment = environment;
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        BackbaseConfiguration optionalConfig = backbaseConfiguration.subset("optional");
        // Keys are compared exactly, so "targeting.enabled" must appear with that spelling within
        // the subset.
        Iterator<String> subConfig = optionalConfig.getKeys();
        try {
            while (subConfig.hasNext()) {
                String key = subConfig.next();
                if ("targeting.enabled".equals(key)) {
                    if (optionalConfig.getBoolean(key)) {
                        //only enable the profile if it is set to true
                        environment.addActiveProfile("targeting");
                    }
                    // Returning here skips the default activation below, so a false value leaves
                    // targeting inactive.
                    return;
                }
            }
            //if there is no property defined to enable targeting, then enable it by default.
            environment.addActiveProfile("targeting");
        } catch (NoSuchElementException e) {
            // Reaching this handler means no profile was added, so targeting stays inactive.
            LOGGER.debug(LogEvents.WARN.TARGETING_CONFIGURATION_CORRUPTED);
        }
    }
}
