package com.galdalor.portal.contentservices.extensionapi.event.domain;

import java.io.Serializable;

/**
 * Base denoting particular event that has occurred in the repository.
 */
public abstract class ContentEvent implements Serializable {

    /**
     * The repository this event has occurred for.
     */
    final String repositoryId;

    /**
     * The objectId this event has occurred for.
     */
    final String objectId;

    /**
     * Constructor.
     *
     * @param repositoryId
     *            the repositoryId this event applies to
     * @param objectId
     *            the objectId of the object this event occurred for
     */
    protected ContentEvent(final String repositoryId, final String objectId) {

        // No null check on either id, so a null repository or object id is stored as given.
        this.repositoryId = repositoryId;
        this.objectId = objectId;
    }

    /**
     * @return The repository this event occurred for.
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return The objectId for this event occurred for.
     */
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        // Builds, for example, "ContentCreatedEvent(repo1,42)". A null id is printed as "null".
        final StringBuilder result = new StringBuilder(this.getClass().getSimpleName());
        result.append('(').append(repositoryId).append(',').append(objectId).append(')');
        return result.toString();
    }
}
