/*
 * Names the categories a publish log entry can have, each bound to XML by a string equal to its
 * constant name. Whether an entry counts as an error depends on its level, not its type, so adding
 * a type here does not change any error flag.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlEnum(String.class)
public enum PublishResultItemLogType {

    /**
     * Outcomes for security rights: a right added, filtered out, or failed to update.
     */
    @XmlEnumValue("SECURITY_ITEM_RIGHT_ADDED")
    SECURITY_ITEM_RIGHT_ADDED,

    @XmlEnumValue("SECURITY_RIGHT_FILTERED_OUT")
    SECURITY_RIGHT_FILTERED_OUT,

    @XmlEnumValue("SECURITY_RIGHT_UPDATE_FAILURE")
    SECURITY_RIGHT_UPDATE_FAILURE,

    /**
     * Parent lookups come in MISSING and FOUND pairs, one pair for hierarchy and one for
     * inheritance.
     */
    @XmlEnumValue("MISSING_PARENT_HIERARCHY")
    MISSING_PARENT_HIERARCHY,

    @XmlEnumValue("FOUND_PARENT_HIERARCHY")
    FOUND_PARENT_HIERARCHY,

    @XmlEnumValue("MISSING_PARENT_INHERITANCE")
    MISSING_PARENT_INHERITANCE,

    @XmlEnumValue("FOUND_PARENT_INHERITANCE")
    FOUND_PARENT_INHERITANCE,

    /**
     * Template outcomes, running from a template that is missing or not set to its file being
     * found or missing.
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

    @XmlEnumValue("SUCCESS")
    SUCCESS,

}
