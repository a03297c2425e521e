package com.galdalor.portal.contentservices.structuredcontent.reference;

import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

/**
 * RelationshipReference objects are ObjectReference objects that have to be created based on
 * a Relationship object. This guarantees that a relationship exists at the time this object was
 * created and further checks on that aspect are unncessary.
 *
 */
public interface RelationshipReference extends ObjectReference, RelationshipInfo {

	/**
	 * Prefix marking a relationship-based reference URI, kept distinct from the content prefix.
	 */
	String RELATIONSHIP_URI_PREFIX = "rel:";

	/**
	 * @return	the relationship id associated with this reference
	 */
	@Override
	String getRelationshipId();
}
