package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the enumContentStreamAllowed simple type of the CMIS core schema: whether documents of a type
 * carry a content stream.
 */
@XmlType(name = "enumContentStreamAllowed", namespace = "http://docs.oasis-open.org/ns/cmis/core/200908/")
@XmlEnum
public enum EnumContentStreamAllowed {

    @XmlEnumValue("notallowed")
    NOTALLOWED("notallowed"),
    @XmlEnumValue("allowed")
    ALLOWED("allowed"),
    @XmlEnumValue("required")
    REQUIRED("required");

    private final String value;

    EnumContentStreamAllowed(String v) {
        value = v;
    }

    /**
     * @return the value as written in the XML
     */
    public String value() {
        return value;
    }
}
