/*
 * Bootstraps the Spring application context before its beans are created. It loads the master
 * configuration through the configuration factory and hands it, together with the context, to
 * ContentServicesConfiguration, which registers a property placeholder configurer and sets the
 * active profiles. It then reloads logging from the path under contentservices.logging when one is
 * set. A configuration failure is logged and rethrown as an unchecked exception, so context
 * startup stops.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfigurationFactory;
import com.galdalor.portal.commons.configuration.BackbaseLoggingManager;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

/**
 * ContextInitializer for Contentservices. This class configures the ApplicationContext to take the config file from
 * the backbase configFactory and use it for the content services config.
 */
public class BackbaseApplicationContextInitializer 
		implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(BackbaseApplicationContextInitializer.class);

	@Override
	public void initialize(ConfigurableApplicationContext context) {
        LOGGER.info("Initializing context");
        try {
            BackbaseConfigurationFactory configurationFactory = new BackbaseConfigurationFactory();
            BackbaseConfiguration backbaseConfiguration =
                    configurationFactory.getObject();
            // Only the constructor's side effects on the context matter; the instance itself is
            // not kept.
            new ContentServicesConfiguration(context, backbaseConfiguration);

            // re-load the logging configuration from the backbase config file
            String loggingConfigurationPath = backbaseConfiguration.getString("contentservices.logging");
            // A missing, empty or whitespace-only path leaves the current logging setup untouched.
            if (StringUtils.hasText(loggingConfigurationPath)) {
                BackbaseLoggingManager.reloadLoggerContext(loggingConfigurationPath);
            }

            LOGGER.info("context initialized.");
        } catch (BackbaseConfigurationException bce) {
            LOGGER.error(LogEvents.ERROR.REPOSITORY_INITIALIZATION_ERROR, bce);
            // Wrapped in an unchecked exception because initialize cannot declare checked ones;
            // the original cause is kept.
            throw new ConfigurationRuntimeException("Problem initializing the configuration", bce);
        }
	}

}
