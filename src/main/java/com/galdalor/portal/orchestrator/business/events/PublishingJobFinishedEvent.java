/*
 * Event pairing a finished publishing job with its work package. It also offers a shortcut to the
 * job's status, so listeners can branch on the outcome without unpacking the job first.
 */
package com.galdalor.portal.orchestrator.business.events;

import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * Event indicating that a particular instance of {@link PublishingJob} within a {@link WorkPackage}
 * has finished.
 *
 */
public class PublishingJobFinishedEvent
        extends AbstractOrchestratorEvent {

    private final transient PublishingJob publishingJob;

    public PublishingJobFinishedEvent(
            final WorkPackage workPackage,
            final PublishingJob pPublishingJob) {
        super(workPackage);
        this.publishingJob = pPublishingJob;
    }

    public PublishingJob getPublishingJob() {
        return this.publishingJob;
    }

    /**
     * Asks the stored job for its status on every call instead of copying it at construction. A
     * null job makes this throw NullPointerException.
     */
    public PublishingJobStatus getPublishingJobStatus() {
        return this.publishingJob.getPublishingJobStatus();
    }

}
