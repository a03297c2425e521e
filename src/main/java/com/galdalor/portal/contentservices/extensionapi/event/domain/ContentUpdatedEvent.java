package com.galdalor.portal.contentservices.extensionapi.event.domain;

/**
 * The event indicates that an object for which this event has been defined has been updated in the repository.
 */
public class ContentUpdatedEvent extends ContentEvent {

    /**
     * Constructor.
     *
     * @param repositoryId
     *            The repository this event has occurred for.
     * @param objectId
     *            The objectId this event has occurred for.
     */
    public ContentUpdatedEvent(final String repositoryId, final String objectId) {
        // Carries only the ids given to the base class. Handlers are matched by this exact class
        // name.
        super(repositoryId, objectId);
    }
}
