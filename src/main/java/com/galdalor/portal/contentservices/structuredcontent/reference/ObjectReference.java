package com.galdalor.portal.contentservices.structuredcontent.reference;

import com.galdalor.portal.contentservices.structuredcontent.reference.parser.RelationshipInfo;

/**
 * Defines the interface used by all the reference-implementing classes
 * to represent object references
 *
 */
public interface ObjectReference extends ReferenceSynchronizable, RelationshipInfo {
    /**
     * Separator between the parts of a reference string, the same for content and relationship
     * references.
     */
    String REFERENCE_SEPARATOR = ":";

    /**
     * Returns the reference type.
     *
     * @return any of {@see ReferenceType} enum values.
     */
    ReferenceType getType();

	/**
	 * Returns the uri prefix that identifies the content-reference (or asset) as a Backbase-Portal content reference
	 * Should typically return different values for Content-based References and Relationship-based references
	 *
	 * @return return the string used as the uri prefix
	 */
	String getUriPrefix();

	@Override
	String toString();
}
