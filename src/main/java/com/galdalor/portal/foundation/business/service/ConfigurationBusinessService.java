package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.Device;
import com.galdalor.portal.foundation.domain.configuration.DeviceConfiguration;

/**
 * Configuration
 * Supports management of the configuration.
 *
 */
public interface ConfigurationBusinessService {

    /**
     * Returns the DeviceConfiguration
     *
     * @return DeviceConfiguration
     */
    DeviceConfiguration getDeviceConfiguration();

    /**
     * Reloads the configuration
     * @throws BackbaseConfigurationException Backbase configuration exception
     */
    void reloadConfiguration() throws BackbaseConfigurationException;

    /**
     * Detects the device type by a given user agent string.
     *
     * @param userAgent the user agent
     * @return an instance of {@link Device}
     *
     */
    Device detectDevice(String userAgent);
}
