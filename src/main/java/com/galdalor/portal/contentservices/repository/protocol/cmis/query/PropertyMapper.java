/*
 * Translates the CMIS property names a query can select into the field names of the persisted
 * entity. Each constant pairs one CMIS name with one field, and getDomainProperty looks a name up
 * among them, throwing for any name not listed.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.query;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

/**
 * Utility class used to translate cmis properties to domain properties.
 */
public enum PropertyMapper {
    NAME("cmis:name", "name"),
    OBJECT_ID("cmis:objectId", "objectId"),
    PATH("cmis:path", "path"),
    BASE_TYPE_ID("cmis:baseTypeId", "baseTypeId"),
    OBJECT_TYPE_ID("cmis:objectTypeId", "objectTypeId"),
    CMIS_CREATION_DATE("cmis:creationDate", "creationDate");

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(PropertyMapper.class);

    /**
     * Cmis property
     */
    private String cmisProperty = null;

    /**
     * Domain property
     */
    private String domainProperty = null;

    PropertyMapper(String cmisProperty, String domainProperty) {
        this.cmisProperty = cmisProperty;
        this.domainProperty = domainProperty;
    }

    /**
     * Get domain property using the cmis property.
     *
     */
    public static String getDomainProperty(String cmisProperty) {
        // Linear scan over all constants with exact, case-sensitive matching; cmis:Name would not
        // match cmis:name.
        for (PropertyMapper value : PropertyMapper.values()) {
            if (value.cmisProperty.equals(cmisProperty)) {
                return value.domainProperty;
            }
        }

        // An unknown name is logged before the exception, so a select of an unmapped property
        // fails query generation.
        LOGGER.error(LogEvents.ERROR.GETTING_DOMAIN_PROPERTY_NOT_FOUND, cmisProperty);
        throw new IllegalArgumentException("Invalid cmisProperty " + cmisProperty);
    }
}
