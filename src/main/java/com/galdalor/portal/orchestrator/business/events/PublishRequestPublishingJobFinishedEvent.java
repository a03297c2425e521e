/*
 * Event reporting that a publish-request publishing job has finished within a work package. The
 * package goes to the base class, and this class holds the job beside it.
 */
package com.galdalor.portal.orchestrator.business.events;

import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

public class PublishRequestPublishingJobFinishedEvent extends AbstractOrchestratorEvent {

    private static final long serialVersionUID = -6702312435296476692L;

    /**
     * Transient like the base's package, so neither reference is serialized. The getter returns
     * whatever the constructor received, null included, since nothing is checked.
     */
    private final transient PublishRequestPublishingJob publishRequestPublishingJob;

    public PublishRequestPublishingJobFinishedEvent(
            final WorkPackage workPackage,
            final PublishRequestPublishingJob pPublishRequestPublishingJob) {
        super(workPackage);
        publishRequestPublishingJob = pPublishRequestPublishingJob;
    }

    public PublishRequestPublishingJob getPublishRequestPublishingJob() {
        return publishRequestPublishingJob;
    }

}
