/*
 * Spring initializer that prepares the application context before it is refreshed. It loads the
 * BackbaseConfiguration and reloads logging when orchestrator.logging is set. It then registers a
 * placeholder configurer fed from ApplicationConfiguration and hands the environment to the
 * database profile and auditing setup, logging the active profiles before and after those steps.
 * Last, it empties the import and extraction folders under orchestrator.import.location. Checked
 * configuration errors are rethrown as an unchecked ConfigurationRuntimeException, since
 * initialize cannot declare checked exceptions.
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

public class BackbaseContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(BackbaseContextInitializer.class);

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		try {
    		BackbaseConfigurationFactory configurationFactory = new BackbaseConfigurationFactory();
    		BackbaseConfiguration backbaseConfiguration = configurationFactory.getObject();
    		String loggingConfigurationPath = backbaseConfiguration.getString("orchestrator.logging");
    		// Runs first so that messages logged during the rest of initialization use the
    		// reloaded logging setup; a null, empty or blank value keeps the current one.
    		if ( StringUtils.hasText(loggingConfigurationPath)) {
    			BackbaseLoggingManager.reloadLoggerContext(loggingConfigurationPath);
    		}
    		
    		LOGGER.info("Initializing applicationcontext - setting spring profiles'");
    		ConfigurableEnvironment configurableEnvironment = applicationContext.getEnvironment();
    		
    		// Lists the profiles before the database and auditing steps, which both receive the
    		// environment; the matching loop below lists them afterwards.
    		if (LOGGER.isDebugEnabled()){
    			for (String profile : configurableEnvironment.getActiveProfiles()){
    				LOGGER.debug("Active Profiles before init {}", profile);
    			}
    		}
    		// Must run here, before the context refreshes, so the post-processor is registered
    		// when bean definitions are processed.
    		addPropertyPlaceholderConfigurer(applicationContext, backbaseConfiguration);
    		OrchestratorDatabaseProfileManager.initialize(new DatabaseTypeMapper(), configurableEnvironment, backbaseConfiguration);
            setupAuditingConfiguration(backbaseConfiguration, configurableEnvironment);
            if (LOGGER.isInfoEnabled()){
    			for (String profile : configurableEnvironment.getActiveProfiles()){
    				LOGGER.info("Active Profiles {}", profile);
    			}
    		}
            // Runs last, only after every configuration step has succeeded; a configuration
            // failure above skips it.
            cleanupFolders(backbaseConfiguration);
    	}
    	catch (BackbaseConfigurationException e) {
    		throw new ConfigurationRuntimeException("Error Initialising Configuration", e);
    	}
	}

	private void cleanupFolders(BackbaseConfiguration backbaseConfiguration) {
		String importLocation = backbaseConfiguration.getString("orchestrator.import.location");
		// Without orchestrator.import.location nothing is deleted. The separator is appended
		// before deriving paths, so "/data/import" is passed on as "/data/import/" where the
		// separator is "/".
		if (importLocation != null) {
			
			String importFolder = ImportExportLocationUtils.importFolder(importLocation + File.separator);
			String extractionFolder = ImportExportLocationUtils.extractionFolder(importLocation + File.separator);
			cleanupImportFolder(importFolder);
			cleanupExtractionFolder(extractionFolder);
		}
	}

	private void cleanupImportFolder(String importFolder) {
		try {
			File folderToClean = new File(importFolder);
			// A missing folder is skipped; an existing one has its contents deleted while the
			// folder itself stays.
			if ( folderToClean.exists()){
				FileUtils.cleanDirectory(folderToClean);
			}
		} catch (IOException e) {
			// A failed delete is logged as a warning and not rethrown, so startup continues with
			// the leftover files in place.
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
	 * Same steps as cleanupImportFolder, applied to the extraction folder; keep the two in step
	 * when changing either.
	 */
	private void cleanupExtractionFolder(String extractionFolder) {
		try {
			File folderToClean = new File(extractionFolder);
			if ( folderToClean.exists()){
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

	private void addPropertyPlaceholderConfigurer (ConfigurableApplicationContext pApplicationContext ,BackbaseConfiguration pBackbaseConfiguration)
    		throws BackbaseConfigurationException {
    	// Built and initialized by hand because it is not a Spring bean here; afterPropertiesSet
    	// must run before getAsProperties, or the properties would lack both sources.
    	ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration(pBackbaseConfiguration);
    	applicationConfiguration.afterPropertiesSet();
    	
        PropertyPlaceholderConfigurer propertyPlaceHolderConfigurer = new PropertyPlaceholderConfigurer();
        propertyPlaceHolderConfigurer.setProperties(applicationConfiguration.getAsProperties());
        // As a bean factory post-processor, the configurer resolves placeholders in bean
        // definitions from these properties during refresh.
        pApplicationContext.addBeanFactoryPostProcessor(propertyPlaceHolderConfigurer);
    }

	private void setupAuditingConfiguration (BackbaseConfiguration backbaseConfiguration ,ConfigurableEnvironment configurableEnvironment) throws BackbaseConfigurationException {
		// Also initialized by hand, with "orchestrator.auditing" as its first argument.
		AuditingConfiguration auditingConfiguration = new AuditingConfiguration("orchestrator.auditing", configurableEnvironment, backbaseConfiguration);
    	auditingConfiguration.afterPropertiesSet();
    }
}
