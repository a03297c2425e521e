package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.impl.SynchronizableContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.impl.SynchronizableRelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.util.ReferenceHelper;

import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for manipulating references
 *
 */
public class ReferenceUtils implements ReferenceHelper {
    /**
     * @param valueString string representing a reference
     * @return enum constant representing a reference's type
     */
    public ReferenceType checkReferenceType(String valueString) {
        // Null, empty and whitespace-only strings are reported as UNKNOWN without consulting
        // either URI check.
        if (StringUtils.isNotBlank(valueString)) {
            // Relationship references are checked first, so a string matching both patterns is
            // classed as RELATIONSHIP.
            if (SynchronizableRelationshipReference.isRelationshipReferenceUri(valueString)) {
                return ReferenceType.RELATIONSHIP;
            } else if (SynchronizableContentReference.isContentReferenceUri(valueString)) {
                return ReferenceType.CONTENT;
            }
        }
        return ReferenceType.UNKNOWN;
    }

    /**
     * Check for string being a 'relationship' reference
     *
     * @param valueString string to check
     * @return true if this is a relationship reference
     */
    public boolean isRelationshipReference(String valueString) {
        // Unlike checkReferenceType, this passes blank or null input straight to the URI check.
        return  SynchronizableRelationshipReference.isRelationshipReferenceUri(valueString);
    }

    /**
     * Check for string being a 'content' reference
     *
     * @param valueString string to check
     * @return true if this is a content reference
     */
    public boolean isContentReference(String valueString) {
        return  SynchronizableContentReference.isContentReferenceUri(valueString);
    }

    /**
     * Sets property value in the given properties map
     *
     * @param propertiesMap CMIS properties map used to set new value
     * @param propertyId    the key of the property to be modified
     * @param value         new property value
     */
    public void setPropertyValue(Map<String, ContentPropertyData> propertiesMap, String propertyId, String value) {
        // A null or empty map makes this a no-op.
        if (propertiesMap != null && propertiesMap.size() > 0) {
            // If the map has no entry for propertyId, the null property leads to a
            // NullPointerException on the next line. Entries must be PropertyDataImpl for the cast
            // to succeed.
            PropertyData<?> property = propertiesMap.get(propertyId);
            ((PropertyDataImpl) property).setValue(value);
        }
    }

    /**
     * @param targetRepositoryId CMIS repository ID
     * @param targetObjectId     CMIS object ID
     * @return string representing a 'content' reference
     */
    public String createContentReferenceString(String targetRepositoryId, String targetObjectId) {
        // This produces "cs:<repositoryId>:<objectId>". For example, ("repo1", "42") gives
        // "cs:repo1:42". Null parts are appended as the text "null".
        return new StringBuilder("cs:")
            .append(targetRepositoryId)
            .append(":")
            .append(targetObjectId)
            .toString();
    }

    /**
     * @param relationshipId relationship id
     * @return string representing a 'relationship' reference
     */
    public String createRelationshipReferenceString(String relationshipId) {
        // This produces "rel:<relationshipId>". For example, "abc" gives "rel:abc".
        return new StringBuilder("rel:")
            .append(relationshipId)
            .toString();
    }

    /**
     * @param relationship relationship
     * @return string representing a 'relationship' reference
     */
    public String createRelationshipReferenceString(RepositoryRelationship relationship) {
        // The relationship must not be null. Its id goes straight into the "rel:" form.
        return createRelationshipReferenceString(relationship.getId());
    }

    /**
     * @param relationship relationship
     * @return string representing a 'content' reference
     */
    public String createContentReferenceString(RepositoryRelationship relationship) {
        // The reference points at the relationship's target object, not at the relationship
        // itself.
        return createContentReferenceString(relationship.getTargetRepositoryId(), relationship.getTargetObjectId());
    }
}
