package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;

import java.util.Collection;

/**
 * Interface for publishing finish operations
 *
 */
public interface FinishPublicationBusinessProcess {

    /**
     * @param pPublishRequestPublishingJobs {@link Collection} of {@link PublishRequestPublishingJob} to finish.
     * @param pLocalhost {@link Host} which is current orchestrator server (localhost).
     */
    void finishPublishRequestPublishingJobs(Collection<PublishRequestPublishingJob> pPublishRequestPublishingJobs,
                                            Host pLocalhost);

    /**
     * @param pWorkPackageId id of the {@link WorkPackage} to finishSelfPublishRequestPublishingJobs for
     */
    void finishSelfPublishRequestPublishingJobs(String pWorkPackageId);

    /**
     * @param uuid of the {@link PublishingJob} to finish
     * @param host {@link Host} for which we are finished
     */
    void finishPublishingJob(String uuid, Host host) throws PortalServerCommunicationException;

    /**
     * @param publishingJobs {@link PublishingJobs} to finish.
     * @param host {@link Host} which is current orchestrator server (localhost).
     */
    void finishPublishingJobs(PublishingJobs publishingJobs, Host host) throws PortalServerCommunicationException;

}
