package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseCompositeConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbasePropertiesConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.contentservices.commons.logging.LogEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/** Holds the configuration for the content services. Hooks up to an existing context to support property placeholders.
 * Must be constructed in a context initializer, so it can interact with the spring context, and register a bean
 * factory post processor (a {@link PropertyPlaceholderConfigurer}).
 * The configuration is prefixed with 'contentservices', so the composite contains:
 * <code>
 * {@code
 * contentservices.baseDir=.
 * contentservices.db.use=true
 * contentservices.db.url=jdbc:postgresql://localhost:5432/cstest
 * }
 * </code>
 * This is then transformed to the properties 'all items withoutthe prefix':
 * <code>
 * {@code
 * baseDir=.
 * db.use=true
 * db.url=jdbc:postgresql://localhost:5432/cstest
 * }
 * </code>
 */
public class ContentServicesConfiguration {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ContentServicesConfiguration.class);

    /** The profiles used to determine which Spring profiles to activate. */
    public static final String CONTENTSERVICES_ACTIVE_PROFILES = "repository.active.profiles";
    /** The prefix that is removed from the config to obtain the actual config. */
    public static final String CONTENTSERVICES_CONFIG_PREFIX = "contentservices";

    /** @param pContext the context to inject the properties into. The placeholder configurer and the active
     *                  profiles are registered on it.
     * @param masterConfiguration the configuration to apply. */
    public ContentServicesConfiguration(final ConfigurableApplicationContext pContext,
                                      final BackbaseConfiguration masterConfiguration)
            throws BackbaseConfigurationException {
        LOGGER.info("initializing config");

        // merge the config, by combining the master config with the default config. The master wins.
        BackbaseConfiguration contentservicesConfiguration = createMergedConfiguration(masterConfiguration);
        // Placeholders in bean definitions resolve against the merged, prefix-stripped properties,
        // so keys are written without "contentservices.".
        PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();

        Properties properties = contentservicesConfiguration.getAsProperties();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(logConfig(contentservicesConfiguration));
        }
        configurer.setProperties(properties);


        // apply the property place holder post processor to the context.
        pContext.addBeanFactoryPostProcessor(configurer);

        // spring supports profiles to specialize the configuration for specific deployments; without configured
        // profiles the default profile is used.

        List<String> activeProfiles = Arrays.asList(new String[] { "default" });

		/*
		 * if we have profiles set, reassign them, otherwise select default. The setting can be a single string or a
		 * list, so check instanceof to split the behaviour.
		 */
        Object property = contentservicesConfiguration.getProperty(CONTENTSERVICES_ACTIVE_PROFILES);

        // A missing key keeps the "default" profile.
        if (property != null) {
            List<String> profilesList = Collections.emptyList();
            if (property instanceof String) {
                profilesList = Arrays.asList(new String[] { (String) property });
            } else if (property instanceof List) {
                // Values of any other type leave the list empty, which also falls back to
                // "default".
                profilesList = (List<String>) property;
            }

            // strip commas from the profile names and drop empty ones
            profilesList = validateProfiles(profilesList);
            // Commas are stripped rather than split on: "a,b" becomes the single profile "ab".
            profilesList.removeAll(Arrays.asList(new String[] { "", null }));
            // If every entry was blank, "default" stays active.
            if (!profilesList.isEmpty()) {
                activeProfiles = profilesList;
            }

        }
        applyActiveProfiles(pContext.getEnvironment(), activeProfiles);
    }

	private void applyActiveProfiles(ConfigurableEnvironment environment, List<String> activeProfiles) {
		if (activeProfiles != null && activeProfiles.size() > 0) {
			environment.setActiveProfiles(activeProfiles.toArray(new String[activeProfiles.size()]));
			// The chosen profile list is published as a system property under the same key.
			environment.getSystemProperties().put(CONTENTSERVICES_ACTIVE_PROFILES, activeProfiles);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("The following profiles were activated: {}", activeProfiles);
            }
		}
	}

    private List<String> validateProfiles(List<String> activeProfiles) {

        List<String> validProfiles = new ArrayList<>(activeProfiles.size());
        for(String profile: activeProfiles) {
            // A null entry here would throw a NullPointerException.
            String sanitized = profile.replaceAll(",", "");
            if (sanitized.length() > 0) {
                validProfiles.add(sanitized);
            }
        }

        return validProfiles;
    }

    private BackbaseConfiguration createMergedConfiguration(BackbaseConfiguration backbaseConfiguration)
            throws BackbaseConfigurationException {
        BackbaseCompositeConfiguration mergeConfiguration = new BackbaseCompositeConfiguration();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("configuration items from master config: [{}]", logConfig(backbaseConfiguration));
        }

        // put the backbaseConfiguration on top of the default properties
        mergeConfiguration.addConfiguration(backbaseConfiguration.subset(CONTENTSERVICES_CONFIG_PREFIX));

        // add the defaults
        try {
            BackbasePropertiesConfiguration defaultBackbaseConfiguration =
                    new BackbasePropertiesConfiguration("contentservices-default.properties");
            mergeConfiguration.addConfiguration(defaultBackbaseConfiguration);
            LOGGER.debug("Found defaults, adding to existing configuration");
        } catch (ConfigurationException ce) {
            LOGGER.error(LogEvents.ERROR.CS_CONFIGURATION_EXCEPTION, ce);

            // A missing or unreadable defaults file fails the whole initialization.
            throw new BackbaseConfigurationException("Error loading contentservices-default.properties", ce);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Using the following merged configuration: [{}]", logConfig(mergeConfiguration));
        }
        return mergeConfiguration;
    }

    private String logConfig(BackbaseConfiguration configuration) {
        StringBuilder result = new StringBuilder("{");
        Iterator<String> keys = configuration.getKeys();
        while(keys.hasNext()) {
            String key = keys.next();
            result.append(key).append("='");
            // Values are rendered through the secured form, so this output is meant for logs.
            result.append(configuration.getPropertyAsSecuredString(key));
            // Example: keys a and b give {a='1',b='2'}.
            result.append(keys.hasNext() ? "'," : "'");
        }
        return result.append("}").toString();
    }
}
