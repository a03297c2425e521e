package com.galdalor.portal.foundation.domain.conceptual;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * This enumeration contains the possible update overrule strategies of an item
 */
@XmlType
@XmlEnum(String.class)
public enum UpdateOverruleStrategy {
   //@formatter:off
   @XmlEnumValue("ITEM")
   ITEM,

   @XmlEnumValue("DELTA")
   DELTA;
   //@formatter:on

   public static UpdateOverruleStrategy fromString(final String pUpdateFlag) throws IllegalArgumentException {
      // Input is upper-cased first, so "delta" gives DELTA. Unknown text throws
      // IllegalArgumentException, and null throws NullPointerException.
      return UpdateOverruleStrategy.valueOf(StringUtils.upperCase(pUpdateFlag));
   }
}
