package com.galdalor.portal.foundation.domain.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The devices the portal can tell apart, in the order in which they are matched against a user
 * agent (the "device-config" element of the portal's default configuration).
 */
@XmlRootElement(name = "device-config")
@XmlAccessorType(XmlAccessType.NONE)
public class DeviceConfiguration {

    /**
     * Each "device" element becomes one list entry in document order, which is the match order.
     * With access type NONE, only this annotated field is bound.
     */
    @XmlElement(name = "device")
    private List<Device> devices = new ArrayList<Device>();

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> pDevices) {
        devices = pDevices;
    }
}
