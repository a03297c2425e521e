/*
 * Builds the orchestrator's layered configuration by stacking a supplied BackbaseConfiguration and
 * the bundled orchestrator.properties file inside a composite configuration. Nothing is added at
 * construction; the layers are attached only when afterPropertiesSet runs, so that call must come
 * before any lookup, either from Spring as an InitializingBean or by hand as
 * BackbaseContextInitializer does.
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
    
    /**
     * The externally supplied configuration, which becomes the first layer of the composite.
     */
    private final BackbaseConfiguration backbaseConfiguration;

    public ApplicationConfiguration(BackbaseConfiguration pBackbaseConfiguration) {
        this.backbaseConfiguration = pBackbaseConfiguration;
    }

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        
        // The external config is added before the internal config, so the external config takes precedence
        addConfiguration(backbaseConfiguration);
        // A failure to read orchestrator.properties is rethrown as BackbaseConfigurationException,
        // so callers deal with one checked type; by then the external layer has already been
        // added.
        try {
            addConfiguration(new BackbasePropertiesConfiguration(APPLICATION_PROPERTIES_FILENAME));
            LOGGER.debug("Loaded internal configuration from " + APPLICATION_PROPERTIES_FILENAME);
        } catch (ConfigurationException ce) { 
            throw new BackbaseConfigurationException("Error loading internal configuration", ce);
        }
    }
}
