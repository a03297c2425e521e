package com.galdalor.portal.contentservices.structuredcontent.reference.impl;

import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ContentReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A content reference which delegates its state and synchronization to a {@link ContentReferenceSynchronizer}.
 * {@link #synchronizeWithRepository()} triggers the synchronization.
 */
public class SynchronizableContentReference extends AbstractReference<ContentReferenceSynchronizer>
            implements ContentReference {

        /**
         * Checks whether a full text matches a valid content reference.
         *
         * @param text
         *            The full text
         * @return true if the text starts with the content reference prefix and contains a repository id
         */
        public static boolean isContentReferenceUri(String text) {
            // Needs at least two colons after the start. "cs:repo:id" has "repo" between them;
            // "cs:id" has only one colon and fails.
            return StringUtils.isNotBlank(text) && text.startsWith(uriPrefix())
                    && StringUtils.substringBetween(text, ":") != null;
        }

        /**
         * Converts repository id and target id to a content reference text.
         *
         * @param repositoryId
         *            The target repository id
         * @param objectId
         *            The target id
         * @return The new content reference uri
         */
        public static String convertToReferenceUri(String repositoryId, String objectId) {
            // Builds "cs:" + repo + ":" + id, for example "cs:r1:d9". A null id gives the text
            // "null".
            return uriPrefix() + repositoryId + ":" + objectId;
        }

        /**
         * The uri prefix for content references.
         *
         */
        public static String uriPrefix() {
            return "cs:";
        }

        /**
         * Creates a new reference object by keeping a reference synchronizer instance.
         *
         * @param referenceSynchronizer
         *            The reference synchronizer which does the main part of the job (synchronizing)
         */
        public SynchronizableContentReference(ContentReferenceSynchronizer referenceSynchronizer) {
            super(referenceSynchronizer);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUriPrefix() {
            return uriPrefix();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ReferenceType getType() {
            return ReferenceType.CONTENT;
        }

        /**
         * Triggers the synchronization process.
         */
        @Override
        public void synchronizeWithRepository() {
            referenceSynchronizer.synchronizeWithRepository(this);
        }

        /**
         * Access the source object this content reference is related to
         *
         * @return A {@link com.galdalor.portal.contentservices.model.RepositoryObject}
         */
        @Override
        public RepositoryObject getSourceObject() {
            return referenceSynchronizer.getSourceObject();
        }

        /**
         * Access the target repository id
         *
         * @return The target repository id
         */
        @Override
        public String getTargetRepositoryId() {
            return referenceSynchronizer.getTargetRepositoryId();
        }

        /**
         * Access the target id
         *
         * @return The target id
         */
        @Override
        public String getTargetId() {
            return referenceSynchronizer.getTargetId();
        }

        /**
         * Access the relationship type for this content reference instance
         *
         * @return A {@link RelationshipType} instance
         */
        @Override
        public RelationshipType getRelationshipType() {
            return referenceSynchronizer.getRelationshipType(this);
        }

        /**
         * Access the relationship of this content reference.
         *
         * @return The relationship object
         */
        @Override
        public RepositoryRelationship getRelationship() {
            return referenceSynchronizer.getRelationship(this);
        }

        /**
         * Access the relationship id of this content reference.
         *
         * @return The relationship id
         */
        @Override
        public String getRelationshipId() {
            return referenceSynchronizer.getRelationshipId(this);
        }

        /**
         * Representation of an reference rather as text.
         *
         * @return A formatted content reference String
         */
        @Override
        public String toString() {
            // The source object is dropped, so two references differing only by source give the
            // same text.
            return convertToReferenceUri(getTargetRepositoryId(), getTargetId());
        }

        /**
         * Hash code based on the target repository id and the target id only; the source object is not included.
         *
         * @return The computed hash code of the reference
         */
        @Override
        public int hashCode() {
            // The source object is left out on purpose. Equal objects still get equal hashes,
            // while references that differ only in source may collide.
            return new HashCodeBuilder(17, 37)
                    .append(getTargetRepositoryId())
                    .append(getTargetId())
                    .toHashCode();
        }

        /**
         * Tests for equality based on the target repository id, the target id and the source object
         *
         * @param obj
         *            The other object to compare with
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class matching keeps subclasses from ever being equal to this class, which
            // keeps equals symmetric.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ContentReference other = (ContentReference) obj;
            // The source object comes into equality but not into the hash. This still holds the
            // hashCode contract, since equal objects have equal hashes.
            return new EqualsBuilder().append(getTargetRepositoryId(), other.getTargetRepositoryId())
                    .append(getTargetId(), other.getTargetId())
                    .append(getSourceObject(), other.getSourceObject())
                    .isEquals();
        }

    }
