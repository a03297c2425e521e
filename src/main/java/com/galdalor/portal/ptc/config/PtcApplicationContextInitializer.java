/*
 * Spring initializer that runs before the application context is refreshed. It creates the
 * platform configuration through its factory, wraps it as a property source named
 * "ptc-configuration" and puts it first in the environment. It then logs every property source
 * with its precedence. Any failure to create the configuration is logged and aborts startup as an
 * unchecked exception.
 */
package com.galdalor.portal.ptc.config;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfigurationFactory;
import com.galdalor.portal.commons.configuration.ConfigurationPropertySource;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.ptc.logging.LogEvents;

import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class PtcApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final StrictLogger LOGGER = LoggerFactory.MP.logger(PtcApplicationContextInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        LOGGER.info("Initializing PTC Application Context");
        BackbaseConfigurationFactory factory;

        try {
            factory = new BackbaseConfigurationFactory();
            BackbaseConfiguration backbaseConfiguration = factory.getObject();

            ConfigurationPropertySource propertySource = new ConfigurationPropertySource("ptc-configuration", backbaseConfiguration );

            ConfigurableEnvironment configurableEnvironment = applicationContext.getEnvironment();

            MutablePropertySources propertySources = configurableEnvironment.getPropertySources();

            LOGGER.info("Adding Backbase ConfigurationPropertySource to the environment");
            // addFirst gives this source the highest precedence, so its values override any other
            // source that defines the same key, such as system properties or the OS environment.
            propertySources.addFirst(propertySource);

            // Logged after the insertion, so the list shows the new source at precedence 0.
            logPropertySources(propertySources);

        } catch (BackbaseConfigurationException e) {
            LOGGER.error(LogEvents.ERROR.CONFIGURATION_ERROR, e);
            // The checked configuration exception is wrapped unchecked because initialize cannot
            // declare it; throwing it stops context startup.
            throw new ConfigurationRuntimeException("Error during context initialization", e);
        }
    }

    private void logPropertySources(MutablePropertySources propertySources) {
        if (LOGGER.isInfoEnabled()) {
            // 300 is only an initial capacity; the builder grows as needed.
            StringBuilder sb = new StringBuilder(300);
            sb.append("PropertySources present: ").append(propertySources.size()).append(" (");

            for (PropertySource<?> propertySource : propertySources) {
                // Each entry is written as "name (precedence:n)," where n is the index given by
                // precedenceOf.
                sb.append(propertySource.getName()).append(" (precedence:");
                sb.append(propertySources.precedenceOf(propertySource)).append("),");
            }

            // Removes the trailing comma. With two sources a and b the line becomes
            // "PropertySources present: 2 (a (precedence:0),b (precedence:1))". The size check
            // stops it from deleting the "(" when there are no sources.
            if (propertySources.size() > 0) {
                sb.deleteCharAt(sb.length() -1);
            }

            sb.append(")");
            LOGGER.info(sb.toString());
        }
    }

}
