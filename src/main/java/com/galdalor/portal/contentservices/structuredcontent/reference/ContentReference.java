package com.galdalor.portal.contentservices.structuredcontent.reference;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

/**
 * Defines the interface used by all reference-implementing classes
 * to represent object references
 *
 */
public interface ContentReference extends ObjectReference, RelationshipInfo {

	/**
	 * Prefix marking a content-based reference URI, kept distinct from the relationship prefix so
	 * the two kinds can be told apart by their leading text.
	 */
	String CONTENT_REFERENCE_URI_PREFIX = "cs:";

	/**
	 * Returns the source object for the relationship attached to this
	 * reference.
	 * In some cases, this would avoids the need for an actual database query
	 * in order to return it.
	 *
	 * @return the source object
	 */
	@Override
	RepositoryObject getSourceObject();

	/**
	 * Returns the target repository id for this reference.
	 *
	 * @return string representing the id of the target repository.
	 */
	String getTargetRepositoryId();

	/**
	 * Returns the target id for this reference.
	 *
	 * @return corresponding id of the target repository.
	 */
	String getTargetId();

	@Override
	String toString();
}
