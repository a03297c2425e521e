package com.galdalor.portal.orchestrator.domain.portalserver;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * These levels are a subset of the log4j log levels. See
 * {@link org.apache.log4j.Level} for a description.
 * 
 * 
 */

@XmlType
@XmlEnum(String.class)
public enum PublishResultItemLogLevel {

    /**
     * Listed from most to least severe; PublishResultItem treats FATAL and ERROR as errors.
     */
    @XmlEnumValue("FATAL") FATAL,

    @XmlEnumValue("ERROR") ERROR, @XmlEnumValue("WARN") WARN, @XmlEnumValue("INFO") INFO, @XmlEnumValue("DEBUG") DEBUG

}
