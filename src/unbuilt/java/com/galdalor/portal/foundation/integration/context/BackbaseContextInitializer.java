/*
 * Prepares the Spring application context before it is refreshed. It first reloads logging from a
 * path in the Backbase configuration. It then builds six configuration objects over that
 * configuration and the context's environment, logging the active profiles before and after them.
 * Because these objects are created with new rather than as beans, afterPropertiesSet is called on
 * each by hand. A BackbaseConfigurationException from any step is rethrown unchecked as a
 * ConfigurationRuntimeException, so it propagates out of initialize.
 */
package com.galdalor.portal.foundation.integration.context;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfigurationFactory;
import com.galdalor.portal.commons.configuration.BackbaseLoggingManager;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.AuditingConfiguration;
import com.galdalor.portal.foundation.domain.configuration.DatabaseConfiguration;
import com.galdalor.portal.foundation.domain.configuration.ExportImportConfiguration;
import com.galdalor.portal.foundation.domain.configuration.IntegrationServicesConfiguration;
import com.galdalor.portal.foundation.domain.configuration.PtcConfiguration;
import com.galdalor.portal.foundation.domain.configuration.TargetingConfiguration;

import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

public class BackbaseContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbaseContextInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        try {
            // Only reload the logging configuration if a path for it is configured,
            // otherwise we leave the defaults
            LOGGER.info("Reloading log configuration based on backbase configuration");
            // A factory is built directly because the initializer runs before any beans exist. Its
            // getObject result is the single configuration every later step reads.
            BackbaseConfigurationFactory configurationFactory = new BackbaseConfigurationFactory();
            BackbaseConfiguration backbaseConfiguration = configurationFactory.getObject();
            String loggingConfigurationPath = backbaseConfiguration.getString("foundation.logging");
            // Values that are only whitespace count as unset as well.
            if (StringUtils.hasText(loggingConfigurationPath)) {
                BackbaseLoggingManager.reloadLoggerContext(loggingConfigurationPath);
            }

            //Wire in spring profiles
            LOGGER.info("Initializing applicationcontext - setting spring profiles");
            ConfigurableEnvironment configurableEnvironment = applicationContext.getEnvironment();

            String[] profileNames = configurableEnvironment.getActiveProfiles();
            // The guard skips building the joined profile string when info logging is off.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Active profiles before init(): {}", formatNames(profileNames));
            }

            // All six objects share configurableEnvironment. Their combined effect on it is what
            // the second profile log reports.
            DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration(configurableEnvironment, backbaseConfiguration);
            databaseConfiguration.afterPropertiesSet();
            AuditingConfiguration auditingConfiguration = new AuditingConfiguration("foundation.auditing", configurableEnvironment, backbaseConfiguration);
            auditingConfiguration.afterPropertiesSet();
            PtcConfiguration ptcConfiguration = new PtcConfiguration("foundation.ptc.profile", configurableEnvironment, backbaseConfiguration);
            ptcConfiguration.afterPropertiesSet();
            IntegrationServicesConfiguration isConfiguration = new IntegrationServicesConfiguration("foundation.integration.profile", configurableEnvironment,backbaseConfiguration);
            isConfiguration.afterPropertiesSet();
            TargetingConfiguration targetingConfiguration = new TargetingConfiguration(configurableEnvironment, backbaseConfiguration);
            targetingConfiguration.afterPropertiesSet();
            ExportImportConfiguration exportImportConfiguration = new ExportImportConfiguration("foundation.exportimport.profile", configurableEnvironment, backbaseConfiguration);
            exportImportConfiguration.afterPropertiesSet();
            // Profiles are read again because the earlier array was captured before the
            // configuration objects ran.
            profileNames = configurableEnvironment.getActiveProfiles();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Active profiles AFTER init(): {}", formatNames(profileNames));
            }
        } catch (BackbaseConfigurationException e) {
            // The checked exception is wrapped so it can leave initialize, whose signature
            // declares none.
            throw new ConfigurationRuntimeException("Error Initialising Configuration", e);
        }
    }

    /**
     * Joins names into a bracketed list: {"dev","mysql"} yields "[dev,mysql]". The trailing-comma
     * removal only runs when something was appended, so an empty array yields "[]".
     */
    private String formatNames(String[] names) {
        StringBuilder result = new StringBuilder("[");
        for (String name : names) {
            result.append(name).append(",");
        }

        if (names.length > 0) {
            // remove final comma
            result.deleteCharAt(result.length() - 1);
        }
        return result.append("]").toString();
    }
}
