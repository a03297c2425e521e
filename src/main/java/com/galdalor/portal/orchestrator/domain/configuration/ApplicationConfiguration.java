/*
 * Composite configuration that, once afterPropertiesSet runs, holds the supplied
 * BackbaseConfiguration followed by the properties loaded from orchestrator.properties. The
 * constructor adds nothing, so the composite lacks both sources until afterPropertiesSet is
 * called. Spring calls it for a bean, and BackbaseContextInitializer calls it directly.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseCompositeConfiguration;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.BackbasePropertiesConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;

import org.apache.commons.configuration.ConfigurationException;
import org.springframework.beans.factory.InitializingBean;

public class ApplicationConfiguration extends BackbaseCompositeConfiguration implements InitializingBean {
	
	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ApplicationConfiguration.class);
	
    private static final String APPLICATION_PROPERTIES_FILENAME = "orchestrator.properties";

    private final BackbaseConfiguration backbaseConfiguration;

    public ApplicationConfiguration(BackbaseConfiguration pBackbaseConfiguration) {

    	backbaseConfiguration = pBackbaseConfiguration;
    }

    public void afterPropertiesSet() throws BackbaseConfigurationException {
    	// The supplied configuration is added before the properties file, so it comes first in the
    	// composite's list of sources.
    	addConfiguration(backbaseConfiguration);
        try {
            addConfiguration(new BackbasePropertiesConfiguration(APPLICATION_PROPERTIES_FILENAME));
            LOGGER.debug("Loaded internal configuration from " + APPLICATION_PROPERTIES_FILENAME);
        }
        catch (ConfigurationException ce) {
            throw new BackbaseConfigurationException("Error loading internal configuration", ce);
        } 
    }
}
