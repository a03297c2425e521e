package com.galdalor.portal.contentservices.extensionapi.event.domain;

/**
 * The event indicates that an object for which this event has been defined has been moved to the folder at the
 * target folder path.
 */
public class ContentMovedEvent extends ContentEvent {
    /** The targetFolderPath property of this ContentMovedEvent. */
    private final String targetFolderPath;

    /**
     * Constructor.
     *
     * @param repositoryId
     *            The repository this event has occurred for.
     * @param objectId
     *            The objectId this event has occurred for.
     * @param pTargetFolderPath
     *            The path of the folder under which the object has been moved.
     */
    public ContentMovedEvent(final String repositoryId, final String objectId, final String pTargetFolderPath) {
        super(repositoryId, objectId);
        // Stored as given and never checked, so it may be null. It does not show in toString,
        // which only prints the two ids.
        targetFolderPath = pTargetFolderPath;
    }

    /**
     * Returns the {@link #targetFolderPath} property of this ContentMovedEvent instance.
     *
     * @return the targetFolderPath property of this ContentMovedEvent instance
     */
    public String getTargetFolderPath() {
        return targetFolderPath;
    }
}
