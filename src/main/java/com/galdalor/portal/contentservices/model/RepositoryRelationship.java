/*
 * Combines the OpenCMIS object view of a relationship with its RelationshipData fields.
 */
package com.galdalor.portal.contentservices.model;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

public interface RepositoryRelationship extends ObjectData, RelationshipData {

    RelationshipData getStorableData();
}
