/*
 * Declares one query, getObjectRelationships, for an object's relationships, narrowed by
 * direction, type id and sub-type inclusion and bounded by maxItems and skipCount; unlike the
 * other services it returns an ObjectList.
 */
package com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectList;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;

import java.math.BigInteger;

public interface RelationshipService {

    ObjectList getObjectRelationships(
            String repositoryId, String objectId, Boolean includeSubRelationshipTypes,
            RelationshipDirection direction, String typeId, String filter, Boolean includeAllowableActions,
            BigInteger maxItems, BigInteger skipCount
    );
}
