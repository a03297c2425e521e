package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;

/**
 * The ConfigurationVerifier verifies the configuration.
 * 
 */
public interface ConfigurationVerifier {
	
	/**
	 * Verify the specified configuration. An exception will be thrown when it fails.
	 * @param pConfiguration the configuration to verify
	 */
	public void verifyConfiguration(Configuration pConfiguration) throws ConfigurationException;
	
}
