package com.galdalor.portal.foundation.integration.configuration;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.Configuration;
import com.galdalor.portal.foundation.domain.configuration.Device;

/**
 * Read access to the parsed device configuration plus reload hooks. Implementations hold one
 * current Configuration; a reload replaces it only when the new file parses, so callers should
 * fetch it again rather than keep an old reference.
 */
public interface ConfigurationDao {

    /**
     * Gets the device configuration for this instance
     * 
     * @return {@link Configuration} The device configuration for this instance
     */
    Configuration getFoundationConfiguration();

    /**
     * Reloads the device configuration from the file configured for this server
     * 
     * @throws BackbaseConfigurationException
     *             thrown if there is a problem reloading the configuration
     */
    void reloadConfiguration() throws BackbaseConfigurationException;

    /**
     * Use this method when configuration has been updated dynamically and reload
     * is called
     * 
     * @param aBackbaseConfiguration
     *            the new BackbaseConfiguration object
     * @throws BackbaseConfigurationException
     *             thrown is there is problem with the contents of the
     *             BackbaseConfiguration object
     */
    void configurationUpdated(BackbaseConfiguration aBackbaseConfiguration)
            throws BackbaseConfigurationException;

    /**
     * Retrieves undetected device from configuration file.
     * 
     * @return Undetected Device.
     */
    Device getUndetectedDevice();

}
