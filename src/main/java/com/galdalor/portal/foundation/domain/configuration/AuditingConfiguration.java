/*
 * Decides during bean initialisation whether to activate the Spring profile named auditing. It
 * reads a boolean from backbaseConfiguration under the key held in auditingPropertyName. A missing
 * key is logged as a warning and leaves the profile inactive instead of stopping startup.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.util.NoSuchElementException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;

public class AuditingConfiguration implements InitializingBean {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditingConfiguration.class);
	/**
	 * Only the three-argument constructor sets this and environment; the no-argument constructor
	 * leaves both null.
	 */
	private String auditingPropertyName;
	private ConfigurableEnvironment environment;

	/**
	 * The three-argument constructor assigns this directly; otherwise it depends on Spring
	 * injecting the bean qualified as backbaseConfiguration.
	 */
	@Autowired
	@Qualifier("backbaseConfiguration")
	BackbaseConfiguration backbaseConfiguration;

	public AuditingConfiguration() {
	}

	public AuditingConfiguration(final String auditingPropertyName, final ConfigurableEnvironment environment,
			final BackbaseConfiguration aBackbaseConfiguration) {
		this.auditingPropertyName = auditingPropertyName;
		this.environment = environment;
		this.backbaseConfiguration = aBackbaseConfiguration;
	}

	@Override
	public void afterPropertiesSet() throws BackbaseConfigurationException {
		try {
			// A missing key is expected to surface as the NoSuchElementException caught below, so
			// no profile is added in that case.
			final boolean enabled = backbaseConfiguration.getBoolean(auditingPropertyName);
			LOGGER.info("Configuration has auditing enabled: {}.", enabled);
			if (enabled) {
				// The profile is added only when the value is true; false adds nothing.
				environment.addActiveProfile("auditing");
			}
		} catch (final NoSuchElementException aConfigException) {
			LOGGER.warn(LogEvents.WARN.AUDITING_CONFIGURATION_MISSING);
		}

	}
}
