/*
 * Loads the device configuration XML once Spring has injected its dependencies and keeps the
 * parsed Configuration in memory. afterPropertiesSet picks the source, either a file system path
 * from the property foundation.device.config.location or a classpath default, and hands it to
 * retrieveDeviceConfiguration for unmarshalling. reloadConfiguration and configurationUpdated both
 * rerun that same path, the latter after swapping in a new BackbaseConfiguration.
 * getFoundationConfiguration returns null until the first load succeeds.
 */
package com.galdalor.portal.foundation.integration.configuration.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.configuration.Configuration;
import com.galdalor.portal.foundation.domain.configuration.Device;
import com.galdalor.portal.foundation.integration.configuration.ConfigurationDao;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.stereotype.Repository;

/**
 * Class that reads in the configuration XML files and parses them into configuration types.
 */
@Repository("configurationDao")
public class ConfigurationDaoImpl implements ConfigurationDao, InitializingBean {

    // Logger.
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ConfigurationDaoImpl.class);

    /**
     * Set by the constructor or setConfigurationUnmarshaller; every load, including reloads, uses
     * it.
     */
    private Unmarshaller configurationUnmarshaller;

    /**
     * Replaced only when a load finishes; a failed reload throws before the assignment and leaves
     * the previous Configuration in place.
     */
    private Configuration foundationConfiguration;
    private Device undetectedDevice;

    /**
     * The BackbaseConfiguration that holds the device configuration location.
     */
    @Autowired
    @Qualifier("backbaseConfiguration")
    private BackbaseConfiguration backbaseConfiguration;

    /**
     * Only the unmarshaller and the undetected device come through the constructor;
     * backbaseConfiguration is field-injected afterwards, so it must not be used here.
     */
    @Autowired
    public ConfigurationDaoImpl(@Qualifier("jax2BContext") final Unmarshaller pConfigurationUnmarshaller,
                                @Qualifier("undetectedDevice") final Device pUndetectedDevice) {
        configurationUnmarshaller = pConfigurationUnmarshaller;
        undetectedDevice = pUndetectedDevice;
    }

    private Configuration retrieveDeviceConfiguration(final Resource deviceResource)
            throws BackbaseConfigurationException {
        // Unmarshal the configuration from the resource.
        InputStream inputStream = null;
        // Starts as null so the error messages still build if getURI itself throws; the message
        // then reads "null" for the location.
        String resourceLocation = null;
        try {
            resourceLocation = deviceResource.getURI().toString();
            inputStream = deviceResource.getInputStream();
            return (Configuration) configurationUnmarshaller.unmarshal(new StreamSource(inputStream));
        } catch (IOException ioe) {
            throw new BackbaseConfigurationException("Device configuration file: " + resourceLocation
                    + " could not be read", ioe);
        } catch (UnmarshallingFailureException ufe) {
            throw new BackbaseConfigurationException("Failed to unmarshal file: " + resourceLocation, ufe);
        } finally {
            // Runs on success and on both failures; closeQuietly ignores a null stream, which is
            // the case when the stream was never opened.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public Configuration getFoundationConfiguration() {
        return foundationConfiguration;
    }

    @Override
    public void reloadConfiguration() throws BackbaseConfigurationException {
        // Reruns the full load against the current backbaseConfiguration, so a new property value
        // or an edited file is picked up.
        afterPropertiesSet();
    }

    @Override
    public Device getUndetectedDevice() {
        return undetectedDevice;
    }

    public void setUndetectedDevice(final Device pUndetectedDevice) {
        undetectedDevice = pUndetectedDevice;
    }

    public void setConfigurationUnmarshaller(final Unmarshaller pConfigurationUnmarshaller) {
        configurationUnmarshaller = pConfigurationUnmarshaller;
    }

    private static final String DEVICE_CONFIG_LOCATION = "foundation.device.config.location";
    private static final String DEVICE_CONFIG_CLASSPATH_LOCATION = "backbase-portal-default-configuration.xml";

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        LOGGER.debug("Initialising Device configuration");

        String deviceConfigurationLocation = backbaseConfiguration.getString(DEVICE_CONFIG_LOCATION);
        Resource deviceConfigurationResource;

        // A missing property falls back to the bundled classpath file; unlike the file system
        // branch, its existence is not checked here, so a missing default surfaces as an
        // IOException wrapped in retrieveDeviceConfiguration.
        if (deviceConfigurationLocation == null) {
            LOGGER.info("Could not find {}, falling back to defaults", DEVICE_CONFIG_LOCATION);
            deviceConfigurationResource = new ClassPathResource(DEVICE_CONFIG_CLASSPATH_LOCATION);
        } else {
            deviceConfigurationResource = new FileSystemResource(deviceConfigurationLocation);
            if (!deviceConfigurationResource.exists()) {
                throw new BackbaseConfigurationException("No configuration file could be found at location: "
                        + deviceConfigurationLocation);
            }

            // Get device config file path for logging
            try {
                // getFile is only needed for the log line, but a failure here still aborts the
                // load with an exception.
                String deviceConfigurationFilePath = deviceConfigurationResource.getFile().getPath();
                LOGGER.info("Device config found at: {}", deviceConfigurationFilePath);
            } catch (IOException e) {
                throw new BackbaseConfigurationException("Error getting file path", e);
            }
        }
        foundationConfiguration = retrieveDeviceConfiguration(deviceConfigurationResource);
    }

    @Override
    public void configurationUpdated(final BackbaseConfiguration aBackbaseConfiguration)
            throws BackbaseConfigurationException {
        // Stored before the reload so afterPropertiesSet reads the property from the new
        // configuration.
        backbaseConfiguration = aBackbaseConfiguration;
        reloadConfiguration();
    }
}
