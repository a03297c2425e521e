/*
 * Lists the kinds of event a PublishResultItemLog can record, next to its separate level. Each
 * constant maps to an XML string spelled like its own name. PublishResultItem.addLog sets
 * hasErrors from the log level alone, so a type such as UNPUBLISH_ERROR does not by itself mark an
 * item as failed.
 */
package com.galdalor.portal.foundation.domain.publishing;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The Enum PublishResultItemLogType.
 */
@XmlType
@XmlEnum(value = String.class)
public enum PublishResultItemLogType {

    /**
     * JAXB reads and writes the XmlEnumValue string, not the Java name, so a renamed constant
     * keeps its old XML text unless the annotation changes with it.
     */
    @XmlEnumValue("SECURITY_ITEM_RIGHT_ADDED")
    SECURITY_ITEM_RIGHT_ADDED,

    @XmlEnumValue("SECURITY_RIGHT_FILTERED_OUT")
    SECURITY_RIGHT_FILTERED_OUT,

    @XmlEnumValue("SECURITY_RIGHT_UPDATE_FAILURE")
    SECURITY_RIGHT_UPDATE_FAILURE,

    @XmlEnumValue("MISSING_PARENT_HIERARCHY")
    MISSING_PARENT_HIERARCHY,

    @XmlEnumValue("FOUND_PARENT_HIERARCHY")
    FOUND_PARENT_HIERARCHY,

    @XmlEnumValue("MISSING_PARENT_INHERITANCE")
    MISSING_PARENT_INHERITANCE,

    @XmlEnumValue("FOUND_PARENT_INHERITANCE")
    FOUND_PARENT_INHERITANCE,

    /**
     * Several subjects come in MISSING_ and FOUND_ pairs, but nothing in the enum links the two
     * members of a pair.
     */
    @XmlEnumValue("MISSING_TEMPLATE")
    MISSING_TEMPLATE,

    @XmlEnumValue("NO_TEMPLATE_SET")
    NO_TEMPLATE_SET,

    @XmlEnumValue("FOUND_TEMPLATE")
    FOUND_TEMPLATE,

    @XmlEnumValue("MISSING_TEMPLATE_FILE")
    MISSING_TEMPLATE_FILE,

    @XmlEnumValue("FOUND_TEMPLATE_FILE")
    FOUND_TEMPLATE_FILE,

    @XmlEnumValue("MISSING_CONTENT")
    MISSING_CONTENT,

    @XmlEnumValue("MISSING_ACL_GROUP")
    MISSING_ACL_GROUP,

    /**
     * A type has no level of its own, so the same constant can be logged at ERROR or at INFO, and
     * filterLog keeps or drops it by that level alone.
     */
    @XmlEnumValue("UNKNOWN_BUSINESS_ERROR")
    UNKNOWN_BUSINESS_ERROR,

    @XmlEnumValue("UNKNOWN_SERVER_ERROR")
    UNKNOWN_SERVER_ERROR,

    @XmlEnumValue("EXISTING_ITEM_PUBLISH")
    EXISTING_ITEM_PUBLISH,

    @XmlEnumValue("NEW_ITEM_PUBLISH")
    NEW_ITEM_PUBLISH,

    @XmlEnumValue("ITEM_PUBLISH_FAILURE")
    ITEM_PUBLISH_FAILURE,

    @XmlEnumValue("RUNTIME_DEPENDENCY_MISSING")
    RUNTIME_DEPENDENCY_MISSING,

    @XmlEnumValue("INVALID_PUBLISH_ACTION")
    INVALID_PUBLISH_ACTION,

    @XmlEnumValue("ITEM_NOT_FOUND")
    ITEM_NOT_FOUND,

    @XmlEnumValue("ITEM_FOUND")
    ITEM_FOUND,

    @XmlEnumValue("DEPENDENCY_VALIDATION_EXTENSION")
    DEPENDENCY_VALIDATION_EXTENSION,

    @XmlEnumValue("DEPENDENCY_VALIDATION_PARENT")
    DEPENDENCY_VALIDATION_PARENT,

    @XmlEnumValue("DEPENDENCY_VALIDATION_TEMPLATE")
    DEPENDENCY_VALIDATION_TEMPLATE,

    @XmlEnumValue("DEPENDENCY_VALIDATION_TEMPLATE_FILE")
    DEPENDENCY_VALIDATION_TEMPLATE_FILE,

    @XmlEnumValue("DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR")
    DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR,

    @XmlEnumValue("UNPUBLISH_SUCCESSFUL")
    UNPUBLISH_SUCCESSFUL,

    @XmlEnumValue("UNPUBLISH_ERROR")
    UNPUBLISH_ERROR,

    @XmlEnumValue("DUPLICATE_GENERATED_URL")
    DUPLICATE_GENERATED_URL,

    /**
     * Like every entry above, a new constant needs an XmlEnumValue with the same spelling to keep
     * the XML text equal to its name.
     */
    @XmlEnumValue("SUCCESS")
    SUCCESS
}
