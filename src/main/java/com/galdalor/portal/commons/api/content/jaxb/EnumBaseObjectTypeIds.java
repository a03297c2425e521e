package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the baseObjectTypeIds simple type: the CMIS base type a content type derives from. The constant
 * names are those of the CMIS base type ids.
 */
@XmlType(name = "baseObjectTypeIds")
@XmlEnum
public enum EnumBaseObjectTypeIds {

    @XmlEnumValue("cmis:document")
    CMIS_DOCUMENT("cmis:document"),
    @XmlEnumValue("cmis:folder")
    CMIS_FOLDER("cmis:folder"),
    @XmlEnumValue("cmis:relationship")
    CMIS_RELATIONSHIP("cmis:relationship"),
    @XmlEnumValue("cmis:policy")
    CMIS_POLICY("cmis:policy");

    private final String value;

    EnumBaseObjectTypeIds(String v) {
        value = v;
    }

    /**
     * @return the value as written in the XML
     */
    public String value() {
        return value;
    }
}
