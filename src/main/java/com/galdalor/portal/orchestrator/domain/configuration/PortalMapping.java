/*
 * One pair that maps a source portal name to a target portal name, bound by field access to the
 * XML elements "sourcePortal" and "targetPortal". PublishChainElement.getMappedPortal reads these
 * pairs to translate portal names.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PortalMapping implements Serializable {

    @XmlElement(name = "sourcePortal")
    private String sourcePortal;

    @XmlElement(name = "targetPortal")
    private String targetPortal;

    /**
     * The no-argument constructor lets JAXB create an instance before filling the fields.
     */
    public PortalMapping() {
    }

    public String getSourcePortal() {
        return sourcePortal;
    }

    public void setSourcePortal(String pSourcePortal) {
        this.sourcePortal = pSourcePortal;
    }

    public String getTargetPortal() {
        return targetPortal;
    }

    public void setTargetPortal(String pTargetPortal) {
        this.targetPortal = pTargetPortal;
    }
}
