package com.galdalor.portal.contentservices.structuredcontent.reference;

/**
 * Defines the possible types of reference objects.
 * 
 * NOTE: If more reference types come up in the future, you have to make sure the new type is parseable
 * 		 by means of new instances of {@code ObjectReference}. 
 * 
 *
 */
public enum ReferenceType {
	/**
	 * A new constant here also needs an ObjectReference implementation able to parse it.
	 */
	CONTENT,
	RELATIONSHIP,
	UNKNOWN
}
