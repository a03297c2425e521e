package com.galdalor.portal.foundation.domain.publishing;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The Enum PublishResultItemLogLevel.
 */
@XmlType
@XmlEnum(value = String.class)
public enum PublishResultItemLogLevel {
    /**
     * Numeric values give the ordering used by isEqualOrHigherThan; declaration order is not used,
     * so a new level needs a value in the right place.
     */
    @XmlEnumValue("FATAL") FATAL(5), @XmlEnumValue("ERROR") ERROR(4), @XmlEnumValue("WARN") WARN(3), @XmlEnumValue("INFO") INFO(
	    2), @XmlEnumValue("DEBUG") DEBUG(1), ;

    private int levelValue;

    private PublishResultItemLogLevel(int pLevelValue) {
	this.levelValue = pLevelValue;
    }

    /**
     * Checks if is equal or higher than.
     *
     * @param level
     *            the level
     * @return true, if is equal or higher than
     */
    public boolean isEqualOrHigherThan(PublishResultItemLogLevel level) {
	// True when this level's value is at least the argument's, e.g. ERROR(4) against WARN(3) gives
	// 3 - 4 = -1, which is true.
	return level.levelValue - this.levelValue <= 0;
    }

}
