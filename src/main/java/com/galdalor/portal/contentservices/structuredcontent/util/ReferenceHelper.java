/*
 * Classifies reference strings and builds them. The string built from an existing relationship is
 * what a stream reference must equal for that relationship to be reused during synchronization.
 */
package com.galdalor.portal.contentservices.structuredcontent.util;

import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;

public interface ReferenceHelper {

    ReferenceType checkReferenceType(String reference);

    boolean isRelationshipReference(String reference);

    boolean isContentReference(String reference);

    String createContentReferenceString(String sourceObjectId, String referenceUri);

    String createRelationshipReferenceString(String relationshipId);

    /**
     * The string returned here is the key used to match stream content references against existing
     * relationships.
     */
    String createContentReferenceString(RepositoryRelationship repositoryRelationship);

    String createRelationshipReferenceString(RepositoryRelationship repositoryRelationship);
}
