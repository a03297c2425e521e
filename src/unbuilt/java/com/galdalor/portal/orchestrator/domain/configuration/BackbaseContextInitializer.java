/*
 * Prepares a Spring application context before it is refreshed. It reads the Backbase
 * configuration, optionally reloads logging from a configured file, and registers a property
 * placeholder configurer built from the layered orchestrator configuration. It then activates
 * database and auditing profiles and empties the import and extraction folders. initialize drives
 * these steps in a fixed order and turns any BackbaseConfigurationException they raise into an
 * unchecked ConfigurationRuntimeException, so context startup fails with it.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfigurationFactory;
import com.galdalor.portal.commons.configuration.BackbaseLoggingManager;
import com.galdalor.portal.commons.configuration.DatabaseTypeMapper;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.AuditingConfiguration;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.logging.LogEvents;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

/**
 * This class configures the
 * <code> ConfigurableApplicationContext </code> by providing a custom
 * configuration.
 * 
 */
public class BackbaseContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(BackbaseContextInitializer.class);

    /**
     * Initializes the applicationContext with the Backbase configuration
     * 
     * @param applicationContext
     *            ApplicationContext to initialise
     */
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {

        // The one configuration instance created here feeds every later step, so all of them read
        // the same values.
        try {
            BackbaseConfigurationFactory configurationFactory = new BackbaseConfigurationFactory();
            BackbaseConfiguration backbaseConfiguration = configurationFactory.getObject();

            String loggingConfigurationPath = backbaseConfiguration.getString("orchestrator.logging");
            // Logging is reloaded only when orchestrator.logging has text; hasText rejects null,
            // empty and whitespace-only values. This runs before any logging below.
            if (StringUtils.hasText(loggingConfigurationPath)) {
                BackbaseLoggingManager.reloadLoggerContext(loggingConfigurationPath);
            }

            LOGGER.info("Initializing applicationcontext - setting spring profiles'");
            ConfigurableEnvironment configurableEnvironment = applicationContext.getEnvironment();

            // The guard keeps the profile loop from running at all when debug output would be
            // discarded.
            if (LOGGER.isDebugEnabled()) {
                for (String profile : configurableEnvironment.getActiveProfiles()) {
                    LOGGER.debug("Active Profiles before init {}", profile);
                }
            }

            // The placeholder configurer is only registered here as a bean factory post-processor
            // and is applied later when the context refreshes. The profile and auditing steps that
            // follow write straight into the environment.
            addPropertyPlaceholderConfigurer(applicationContext, backbaseConfiguration);
            OrchestratorDatabaseProfileManager.initialize(new DatabaseTypeMapper(), configurableEnvironment, backbaseConfiguration);
            setupAuditingConfiguration(backbaseConfiguration, configurableEnvironment);

            if (LOGGER.isInfoEnabled()) {
                for (String profile : configurableEnvironment.getActiveProfiles()) {
                    LOGGER.info("Active Profiles {}", profile);
                }
            }

            // Folder cleanup comes last, so a configuration error in any earlier step leaves
            // initialize before any files are touched.
            cleanupFolders(backbaseConfiguration);
        } catch (BackbaseConfigurationException e) {
            // Wrapping in an unchecked exception is needed because initialize cannot declare
            // checked exceptions.
            throw new ConfigurationRuntimeException("Error Initialising Configuration", e);
        }
    }

    private void cleanupFolders(BackbaseConfiguration backbaseConfiguration) {
        // Cleanup is skipped entirely when orchestrator.import.location is absent. Both folder
        // paths are derived from the location with a trailing separator added, so on Unix
        // /data/import is passed on as /data/import/.
        String importLocation = backbaseConfiguration.getString("orchestrator.import.location");

        if (importLocation != null) {
            String importFolder = ImportExportLocationUtils.importFolder(importLocation + File.separator);
            String extractionFolder = ImportExportLocationUtils.extractionFolder(importLocation + File.separator);
            
            cleanupImportFolder(importFolder);
            cleanupExtractionFolder(extractionFolder);
        }
    }

    /**
     * Empties the import folder but keeps the folder itself, and skips a folder that does not
     * exist. An IOException is logged as a warning, and the IllegalArgumentException that
     * FileUtils.cleanDirectory raises for a non-directory path is logged only at info level, so
     * neither stops startup.
     */
    private void cleanupImportFolder(String importFolder) {
        try {
            File folderToClean = new File(importFolder);
            if(folderToClean.exists()){
                FileUtils.cleanDirectory(folderToClean);
            }
        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(LogEvents.WARN.ERROR_CLEANING_FOLDER, importFolder);
            }
        } catch (IllegalArgumentException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    /**
     * Handles the extraction folder the same way cleanupImportFolder handles the import folder.
     */
    private void cleanupExtractionFolder(String extractionFolder) {
        try {
            File folderToClean = new File(extractionFolder);
            if(folderToClean.exists()){
                FileUtils.cleanDirectory(folderToClean);
            }
        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(LogEvents.WARN.ERROR_CLEANING_FOLDER, extractionFolder);
            }
        } catch (IllegalArgumentException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    private void addPropertyPlaceholderConfigurer(ConfigurableApplicationContext pApplicationContext,
            BackbaseConfiguration pBackbaseConfiguration) throws BackbaseConfigurationException {
        // This instance is created with new rather than managed by Spring, so afterPropertiesSet
        // has to be called by hand before its properties are read.
        ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration(pBackbaseConfiguration);
        applicationConfiguration.afterPropertiesSet();

        PropertyPlaceholderConfigurer propertyPlaceHolderConfigurer = new PropertyPlaceholderConfigurer();
        // The properties returned by getAsProperties resolve the ${...} placeholders in the bean
        // definitions.
        propertyPlaceHolderConfigurer.setProperties(applicationConfiguration.getAsProperties());

        pApplicationContext.addBeanFactoryPostProcessor(propertyPlaceHolderConfigurer);
    }

    private void setupAuditingConfiguration(BackbaseConfiguration backbaseConfiguration, ConfigurableEnvironment configurableEnvironment) throws BackbaseConfigurationException {
        // The AuditingConfiguration is built and initialised only for its effect on the
        // environment and is not kept. Its checked exception reaches initialize.
        AuditingConfiguration auditingConfiguration = new AuditingConfiguration("orchestrator.auditing", configurableEnvironment, backbaseConfiguration);
        auditingConfiguration.afterPropertiesSet();
    }
}
