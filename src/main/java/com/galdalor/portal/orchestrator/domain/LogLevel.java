package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Log levels.
 */
@XmlType
@XmlEnum(String.class)
public enum LogLevel {
  /**
   * Represents the "FATAL" error level.
   */
  @XmlEnumValue("FATAL")
  FATAL,
  /**
   * Represents the "ERROR" error level.
   */
  @XmlEnumValue("ERROR")
  ERROR,
  /**
   * Represents the "WARN" error level.
   */
  @XmlEnumValue("WARN")
  WARN,
  /**
   * Represents the "INFO" error level.
   */
  @XmlEnumValue("INFO")
  INFO,
  /**
   * Represents the "DEBUG" error level.
   */
  @XmlEnumValue("DEBUG")
  DEBUG
}
