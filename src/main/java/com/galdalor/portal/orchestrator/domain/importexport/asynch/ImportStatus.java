/*
 * Lists the four states an import can report, each bound to XML as a string equal to its constant
 * name.
 */
package com.galdalor.portal.orchestrator.domain.importexport.asynch;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(String.class)
public enum ImportStatus {
    @XmlEnumValue("SUCCESS") SUCCESS,
    @XmlEnumValue("IN_PROGRESS") IN_PROGRESS,
    @XmlEnumValue("FAILED") FAILED,
    @XmlEnumValue("CANCELLED") CANCELLED
}
