package com.galdalor.portal.foundation.domain.conceptual;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * This enumeration contains the possible lock states of an item
 */
@XmlType
@XmlEnum(String.class)
public enum LockState {

   /**
    * Bound to XML by the constant names.
    */
   LOCKED,
   UNLOCKED;

}
