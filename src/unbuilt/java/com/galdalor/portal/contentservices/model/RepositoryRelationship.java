/*
 * A relationship usable both as ObjectData and as RelationshipData, exposing a storable
 * RelationshipData form.
 */
package com.galdalor.portal.contentservices.model;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;

public interface RepositoryRelationship extends ObjectData, RelationshipData {

    RelationshipData getStorableData();
}
