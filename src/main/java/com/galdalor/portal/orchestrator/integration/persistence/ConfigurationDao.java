package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.domain.configuration.Configuration;

/**
 * The ConfigurationDao gives access to the stored configuration.
 * 
 */
public interface ConfigurationDao {
	
	/**
	 * Get the stored configuration 
	 * @return the configuration object
	 */
	public Configuration getConfiguration();
	
}
