/*
 * Serves device settings from the configuration DAO: it returns the device configuration, forwards
 * reload requests, and picks a device for a user-agent string.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.service.ConfigurationBusinessService;
import com.galdalor.portal.foundation.domain.configuration.Device;
import com.galdalor.portal.foundation.domain.configuration.DeviceConfiguration;
import com.galdalor.portal.foundation.integration.configuration.ConfigurationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation class of {@link ConfigurationBusinessService} interface.
 * 
 */
@Service("configurationBusinessService")
public class ConfigurationBusinessServiceImpl implements ConfigurationBusinessService {

    private final ConfigurationDao configurationDao;

    @Autowired
    public ConfigurationBusinessServiceImpl(@Qualifier("configurationDao") final ConfigurationDao pConfigurationDao) {
        configurationDao = pConfigurationDao;
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration() {

        // Nothing is cached here; each call asks the DAO again, so what callers see after a reload
        // depends only on what the DAO returns then.
        return configurationDao.getFoundationConfiguration().getDeviceConfiguration();
    }

    @Override
    public void reloadConfiguration() throws BackbaseConfigurationException {

        configurationDao.reloadConfiguration();
    }

    @Override
    public Device detectDevice(final String userAgent) {

        // Devices are tried in the order getDevices returns them, and the first matching criterion
        // wins, so broader criteria placed earlier hide later ones. A null user agent, or no
        // match, falls back to the DAO's undetected device.
        if (null != userAgent) {
            for (final Device device : getDeviceConfiguration().getDevices()) {
                if (device.getCriterion().match(userAgent)) {
                    return device;
                }
            }
        }

        return configurationDao.getUndetectedDevice();
    }
}
