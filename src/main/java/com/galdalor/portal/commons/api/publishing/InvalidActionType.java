package com.galdalor.portal.commons.api.publishing;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration for invalid action types when a component is published
 *
 */
@XmlType
@XmlEnum(String.class)
public enum InvalidActionType {
    /**
     * These names are stored as strings by PublishWarning through name(), so renaming a constant
     * changes serialized values.
     */
    NOT_PUBLISHED, PUBLISHED, TO_BE_PUBLISHED, TO_BE_UNPUBLISHED, HAS_MODIFICATION
}
