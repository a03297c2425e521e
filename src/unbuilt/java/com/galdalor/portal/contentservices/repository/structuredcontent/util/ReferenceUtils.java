/*
 * Classifies reference strings and builds the two reference forms from relationship objects: "cs:"
 * for content targets and "rel:" for relationships. Classification delegates to static checks on
 * the two synchronizable reference classes. The class also writes a string value into an existing
 * property entry.
 */
package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.impl.SynchronizableContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.impl.SynchronizableRelationshipReference;
import com.galdalor.portal.contentservices.structuredcontent.util.ReferenceHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReferenceUtils implements ReferenceHelper {

    @Override
    public ReferenceType checkReferenceType(final String text) {
        if (StringUtils.isNotBlank(text)) {
            // The relationship check runs first, so a string that both checks accept is reported
            // as RELATIONSHIP. Null or blank text gives UNKNOWN without calling either check.
            if (SynchronizableRelationshipReference.isRelationshipReferenceUri(text)) {
                return ReferenceType.RELATIONSHIP;
            }
            else if (SynchronizableContentReference.isContentReferenceUri(text)) {
                return ReferenceType.CONTENT;
            }
        }
        return ReferenceType.UNKNOWN;
    }

    @Override
    public void setPropertyValue(final Map<String, ContentPropertyData> propertiesMap,
        final String propertyId,
        final String value) {
        // A null or empty map is silently skipped. Otherwise the id must map to a
        // PropertyDataImpl: an absent id leads to a NullPointerException, and another type leads
        // to a ClassCastException.
        if ((propertiesMap != null) && (propertiesMap.size() > 0)) {
            PropertyData<?> property = propertiesMap.get(propertyId);
            ((PropertyDataImpl) property).setValue(value);
        }
    }

    private String createContentReferenceString(final String targetRepositoryId, final String targetId) {
        // Repository "repoA" and target "42" give "cs:repoA:42"; a null part becomes the text
        // "null" through string concatenation.
        return "cs:" + targetRepositoryId + ":" + targetId;
    }

    @Override
    public String createContentReferenceString(final RepositoryRelationship relationship) {
        return createContentReferenceString(relationship.getTargetRepositoryId(), relationship.getTargetObjectId());
    }

    private String createRelationshipReferenceString(final String relationshipId) {
        // Relationship id "7" gives "rel:7".
        return "rel:" + relationshipId;
    }

    @Override
    public String createRelationshipReferenceString(final RepositoryRelationship relationship) {
        return createRelationshipReferenceString(relationship.getId());
    }

}
