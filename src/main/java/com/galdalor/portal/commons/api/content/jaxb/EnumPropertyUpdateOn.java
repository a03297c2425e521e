package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the propertyUpdateOn simple type: when a property of a content model may be updated (the CMIS
 * updatability values).
 */
@XmlType(name = "propertyUpdateOn")
@XmlEnum
public enum EnumPropertyUpdateOn {

    @XmlEnumValue("readonly")
    READONLY("readonly"),
    @XmlEnumValue("readwrite")
    READWRITE("readwrite"),
    @XmlEnumValue("whencheckedout")
    WHENCHECKEDOUT("whencheckedout"),
    @XmlEnumValue("oncreate")
    ONCREATE("oncreate");

    private final String value;

    EnumPropertyUpdateOn(String v) {
        value = v;
    }

    /**
     * @return the value as written in the XML
     */
    public String value() {
        return value;
    }
}
