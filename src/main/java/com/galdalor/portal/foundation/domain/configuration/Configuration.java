/*
 * Binds the XML root element config, which holds one device-config child. With XmlAccessType.NONE
 * only the annotated field is mapped, so the getter and setter are not treated as XML properties.
 */
package com.galdalor.portal.foundation.domain.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <code>Configuration</code>.
 *
 */
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.NONE)
public class Configuration {

    /**
     * Configuration for a group of devices.
     */
    @XmlElement(name = "device-config")
    private DeviceConfiguration deviceConfiguration;

    /**
     * @return the deviceConfiguration
     */
    public DeviceConfiguration getDeviceConfiguration() {
        return deviceConfiguration;
    }

    /**
     * @param deviceConfiguration the deviceConfiguration to set
     */
    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        // JAXB writes the annotated field directly when unmarshalling, so this setter serves Java
        // callers only.
        this.deviceConfiguration = deviceConfiguration;
    }

}
