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
 * ConfigurationDao implementation. Is responsible for reading in device
 * configuration information. This is accomplished by
 * reading the configuration from a backend XML file on startup. Subsequently,
 * objects provide the device configuration via the {@link Configuration} object
 */
@Repository("configurationDao")
public class ConfigurationDaoImpl implements ConfigurationDao,
        InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ConfigurationDaoImpl.class);

    private Unmarshaller configurationUnmarshaller;
    private Configuration foundationConfiguration;
    private Device undetectedDevice;

    @Autowired
    @Qualifier("backbaseConfiguration")
    private BackbaseConfiguration backbaseConfiguration;

    private static final String DEVICE_CONFIG_LOCATION = "foundation.device.config.location";
    private static final String DEVICE_CONFIG_CLASSPATH_LOCATION = "backbase-portal-default-configuration.xml";

    /**
     * Constructor for devicedao
     * 
     * @param pConfigurationUnmarshaller
     *            Unmarshaller for the configuration file
     * @param pUndetectedDevice
     *            device used when no device is detected
     */
    @Autowired
    public ConfigurationDaoImpl(
            @Qualifier("jax2BContext") Unmarshaller pConfigurationUnmarshaller,
            @Qualifier("undetectedDevice") Device pUndetectedDevice) {

        configurationUnmarshaller = pConfigurationUnmarshaller;
        undetectedDevice = pUndetectedDevice;
    }

    /**
     * Retrieves the device configuration from the Resource specified
     * 
     * @param deviceResource
     *            resource object location of the xml to read
     * @return {@link Configuration} the device configuration
     * @throws BackbaseConfigurationException
     *             on any problem reading the file
     */
    private Configuration retrieveDeviceConfiguration(Resource deviceResource)
            throws BackbaseConfigurationException {
        // Kept outside the try so the finally block can close the stream; it stays null if
        // getInputStream fails, and closeQuietly accepts null.
        InputStream inputStream = null;
        // Declared outside the try so both error messages can name the file; it is still null in
        // the message when getURI itself throws.
        String resourceLocation = null;

        try {
            resourceLocation = deviceResource.getURI().toString();
            inputStream = deviceResource.getInputStream();
            // Unmarshaller failures surface as UnmarshallingFailureException, wrapped below; any
            // other runtime exception, or a cast failure when the root element is not a
            // Configuration, passes through unwrapped.
            return (Configuration) configurationUnmarshaller
                    .unmarshal(new StreamSource(inputStream));
        } catch (IOException ioe) {
            throw new BackbaseConfigurationException(
                    "Device configuration file: " + resourceLocation
                            + " could not be read",
                    ioe);
        } catch (UnmarshallingFailureException ufe) {
            throw new BackbaseConfigurationException(
                    "Failed to unmarshal file: " + resourceLocation,
                    ufe);
        } finally {
            // Runs on success and on both failure paths, so the stream is never left open; close
            // errors are swallowed.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.integration.configuration.ConfigurationDao#getFoundationConfiguration
     * ()
     */
    @Override
    public Configuration getFoundationConfiguration() {
        return this.foundationConfiguration;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.integration.configuration.ConfigurationDao#reloadConfiguration
     * ()
     */
    @Override
    public void reloadConfiguration() throws BackbaseConfigurationException {
        // Reuses the startup path, so the location property is read again from
        // backbaseConfiguration. On failure the exception propagates and the previously loaded
        // configuration stays in place.
        afterPropertiesSet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.integration.configuration.ConfigurationDao#getUndetectedDevice
     * ()
     */
    @Override
    public Device getUndetectedDevice() {
        return this.undetectedDevice;
    }

    /**
     * Sets the undetected device.
     * 
     * @param pUndetectedDevice
     *            undetected device to use.
     */
    public void setUndetectedDevice(Device pUndetectedDevice) {
        this.undetectedDevice = pUndetectedDevice;
    }

    /**
     * Sets the configuration unmarshaller.
     * 
     * @param pConfigurationUnmarshaller
     *            Unmarshaller for the configuration file
     */
    public void setConfigurationUnmarshaller(
            Unmarshaller pConfigurationUnmarshaller) {
        this.configurationUnmarshaller = pConfigurationUnmarshaller;
    }

    /**
     * Initializes the backend Resource file from which to load the device
     * 
     * @throws BackbaseConfigurationException
     *             on any failure to find the file
     */
    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        LOGGER.debug("Initialising Device configuration");

        Resource deviceResource;

        String deviceConfigurationLocation = this.backbaseConfiguration
                .getString(DEVICE_CONFIG_LOCATION);

        // Only an absent property selects the bundled classpath file; an explicitly configured
        // path that does not exist fails below instead of falling back.
        if (deviceConfigurationLocation == null) {
            LOGGER.info("Could not find {}, falling back to defaults",
                    DEVICE_CONFIG_LOCATION);

            deviceResource = new ClassPathResource(
                    DEVICE_CONFIG_CLASSPATH_LOCATION);
        } else {
            deviceResource = new FileSystemResource(deviceConfigurationLocation);

            // Checked up front so a wrong path gives a clear message naming the location instead
            // of a later read error.
            if (!deviceResource.exists()) {
                throw new BackbaseConfigurationException(
                        "No configuration file could be found at location: "
                                + deviceConfigurationLocation);
            }

            // Only used for the log line, but getFile failing still aborts the load.
            try {
                String deviceConfigurationFilePath = deviceResource.getFile()
                        .getPath();
                LOGGER.info("Device config found at: {}",
                        deviceConfigurationFilePath);
            } catch (IOException e) {
                throw new BackbaseConfigurationException(
                        "Error getting file path", e);
            }
        }

        // Assigned only after a successful parse, so a failed reload leaves the old configuration
        // in use.
        this.foundationConfiguration = this
                .retrieveDeviceConfiguration(deviceResource);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galdalor.portal.foundation.integration.configuration.ConfigurationDao#configurationUpdated
     * (com.galdalor.portal.commons.configuration.BackbaseConfiguration)
     */
    @Override
    public void configurationUpdated(
            BackbaseConfiguration aBackbaseConfiguration)
            throws BackbaseConfigurationException {

        // Must be set before reloading, because afterPropertiesSet reads the location from this
        // field.
        this.backbaseConfiguration = aBackbaseConfiguration;
        this.reloadConfiguration();

    }
}
