package com.galdalor.portal.foundation.domain.conceptual;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * This enumeration contains the possible publication statuses of an item
 */
@XmlType
@XmlEnum(String.class)
public enum PublicationStatus {
    /**
     * Each XML value is spelled the same as its constant name.
     */
    @XmlEnumValue("NOT_PUBLISHED")
    NOT_PUBLISHED,
    @XmlEnumValue("PUBLISHED")
    PUBLISHED,
    @XmlEnumValue("UNPUBLISHED")
    UNPUBLISHED;
}
