/*
 * Runs before the Spring context is refreshed. It builds the platform configuration, reloads
 * logging from the "foundation.logging" path when one is given, then registers a placeholder
 * post-processor and initialises a series of profile configuration objects. Each of these objects
 * gets the context's environment and the same configuration, and its afterPropertiesSet is called
 * right away, in the order written. Active profiles are logged before and after these steps so
 * their effect shows in the log. Any BackbaseConfigurationException is rethrown as an unchecked
 * ConfigurationRuntimeException.
 */
package com.galdalor.portal.foundation.integration.context;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfigurationFactory;
import com.galdalor.portal.commons.configuration.BackbaseLoggingManager;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.configuration.AuditingConfiguration;
import com.galdalor.portal.foundation.domain.configuration.CachingProviderConfiguration;
import com.galdalor.portal.foundation.domain.configuration.DatabaseConfiguration;
import com.galdalor.portal.foundation.domain.configuration.ExportImportConfiguration;
import com.galdalor.portal.foundation.domain.configuration.IntegrationServicesConfiguration;
import com.galdalor.portal.foundation.domain.configuration.PtcConfiguration;
import com.galdalor.portal.foundation.domain.configuration.TargetingConfiguration;

import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

/**
 * Context initializer class. Part of spring context this class is instantiated
 * and ran before actual springs context being bootstrapped.
 * 
 * It reloads the log configuration and then initiates various
 * profile configurations with their types.
 */
public class BackbaseContextInitializer
		implements
		ApplicationContextInitializer<ConfigurableApplicationContext> {

	private static final StrictLogger LOGGER = LoggerFactory.PS
			.logger(BackbaseContextInitializer.class);

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		try {

			LOGGER.info("Reloading log configuration based on backbase configuration");

			BackbaseConfigurationFactory configurationFactory = new BackbaseConfigurationFactory();
			BackbaseConfiguration backbaseConfiguration = configurationFactory
					.getObject();
			String loggingConfigurationPath = backbaseConfiguration
					.getString("foundation.logging");
			// hasText rejects null, empty and whitespace-only values, so in those cases the
			// current logger context is kept as it is.
			if (StringUtils.hasText(loggingConfigurationPath)) {
				BackbaseLoggingManager
						.reloadLoggerContext(loggingConfigurationPath);
			}

			LOGGER.info("Initializing applicationcontext - setting spring profiles");

			ConfigurableEnvironment configurableEnvironment = applicationContext
					.getEnvironment();

			String[] profileNames = configurableEnvironment.getActiveProfiles();
			// The guard skips building the formatted profile string when info logging is off.
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Active profiles before init(): {}",
						formatNames(profileNames));
			}
			// Load property placeholder configurer before setup other
			// properties.
			this.addPropertyPlaceholderConfigurer(applicationContext,
					backbaseConfiguration);

			// Each object is initialised right after it is built, so a
			// BackbaseConfigurationException from one means the later ones never run and the error
			// goes to the catch below.
			DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration(
					configurableEnvironment, backbaseConfiguration);
			databaseConfiguration.afterPropertiesSet();

			AuditingConfiguration auditingConfiguration = new AuditingConfiguration(
					"foundation.auditing", configurableEnvironment,
					backbaseConfiguration);
			auditingConfiguration.afterPropertiesSet();

			PtcConfiguration ptcConfiguration = new PtcConfiguration(
					"foundation.ptc.profile", configurableEnvironment,
					backbaseConfiguration);
			ptcConfiguration.afterPropertiesSet();

			IntegrationServicesConfiguration isConfiguration = new IntegrationServicesConfiguration(
					"foundation.integration.profile", configurableEnvironment,
					backbaseConfiguration);
			isConfiguration.afterPropertiesSet();

			TargetingConfiguration targetingConfiguration = new TargetingConfiguration(
					configurableEnvironment, backbaseConfiguration);
			targetingConfiguration.afterPropertiesSet();
			
			ExportImportConfiguration exportImportConfiguration = new ExportImportConfiguration(
					"foundation.exportimport.profile", configurableEnvironment,
					backbaseConfiguration);
			exportImportConfiguration.afterPropertiesSet();
		
            CachingProviderConfiguration cachingProviderConfiguration = new CachingProviderConfiguration(
                    configurableEnvironment, backbaseConfiguration);
            cachingProviderConfiguration.afterPropertiesSet();
			
			// Profiles are read again because every step above was handed this same environment
			// object.
			profileNames = configurableEnvironment.getActiveProfiles();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Active profiles AFTER init(): {}",
						formatNames(profileNames));
			}

		} catch (BackbaseConfigurationException e) {
			// ApplicationContextInitializer.initialize cannot declare checked exceptions, so the
			// failure is wrapped in an unchecked one and the cause is kept.
			throw new ConfigurationRuntimeException(
					"Error Initialising Configuration", e);
		}
	}

	/**
	 * Adds a bean factory post-processor to the context, so the ${...} placeholders in bean
	 * definitions are resolved from ApplicationConfiguration's properties when the context
	 * refreshes.
	 */
	private void addPropertyPlaceholderConfigurer(
			ConfigurableApplicationContext pApplicationContext,
			BackbaseConfiguration pBackbaseConfiguration)
			throws BackbaseConfigurationException {

		ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration(
				pBackbaseConfiguration);
		applicationConfiguration.afterPropertiesSet();

		PropertySourcesPlaceholderConfigurer propertyPlaceHolderConfigurer = new PropertySourcesPlaceholderConfigurer();
		// Keys that are missing from these properties are left unresolved instead of failing the
		// refresh, so other resolvers can still handle them.
		propertyPlaceHolderConfigurer.setIgnoreUnresolvablePlaceholders(true);
		propertyPlaceHolderConfigurer.setProperties(applicationConfiguration
				.getAsProperties());

		pApplicationContext
				.addBeanFactoryPostProcessor(propertyPlaceHolderConfigurer);

	}

	/**
	 * Joins names with commas inside brackets, for example {"dev","audit"} becomes "[dev,audit]"
	 * and an empty array becomes "[]".
	 */
	private String formatNames(String[] names) {
		StringBuilder result = new StringBuilder("[");

		for (String name : names) {
			result.append(name).append(",");
		}

		// Without this check an empty array would lose the opening bracket, since the last
		// character would then be "[" and not a trailing comma.
		if (names.length > 0) { // Do we have anything..
			result.deleteCharAt(result.length() - 1); // Remove the last ,
		}

		return result.append("]").toString();
	}

}
