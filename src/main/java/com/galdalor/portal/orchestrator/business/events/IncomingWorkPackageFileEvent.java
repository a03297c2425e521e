package com.galdalor.portal.orchestrator.business.events;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * Event indicating that a new work package file is available.
 *
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class IncomingWorkPackageFileEvent extends Event {

    /**
     * Keep this value fixed while the fields stay compatible; changing it stops earlier serialized
     * events from deserializing.
     */
    private static final long serialVersionUID = 6175680806638340432L;

    /**
     * The name of the available work package file.
     */
    private final String filename;

    public IncomingWorkPackageFileEvent(final String pFilename) {
        super();
        this.filename = pFilename;
    }

    public String getFilename() {
        return this.filename;
    }
}
