package com.galdalor.portal.foundation.domain.versioning;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The approval message of a version, serialized with a fixed type attribute.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "pet")
public class ApprovalMessage {

    /**
     * The approval message value to be displayed in version overview list
     */
    @XmlValue
    protected String value;
    // Static, so with FIELD access JAXB does not bind it and the type attribute may be absent from
    // the output.
    @XmlAttribute(name = "type")
    static final String type = "string";

    /**
     * @return the approval message
     */
    public String getValue() {
        return value;
    }

    /**
     * @param pValue
     *            is the approval message
     */
    public void setValue(String pValue) {
        this.value = pValue;
    }

}
