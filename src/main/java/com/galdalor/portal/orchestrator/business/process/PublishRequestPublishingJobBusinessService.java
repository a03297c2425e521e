package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;

import java.util.Collection;

/**
 *
 * Interface for PublishRequestPublishingJob orchestration.
 *
 */
public interface PublishRequestPublishingJobBusinessService {

    /**
     * @param pWorkPackageId to filter
     *
     * @return next {@link PublishRequestPublishingJob}
     */
    PublishRequestPublishingJob getNextJobByWorkPackageId(Long pWorkPackageId);

    /**
     * @param pInboundPublishingJobs, from which to retrive the {@link PublishRequestPublishingJob}s to monitorring
     * 
     * @return a {@link Collection} of {@link PublishRequestPublishingJob}s
     */
    public Collection<PublishRequestPublishingJob> getPublishingJobsForMonitoring(Collection<PublishRequestPublishingJob> pInboundPublishingJobs);

    /**
     * @param pHost {@link Host} from which to retrive the {@link PublishRequestPublishingJob}s
     *
     * @return a {@link Collection} of {@link PublishRequestPublishingJob}s
     */
    public Collection<PublishRequestPublishingJob> getProcessingOutboundPublishingJobsForHost(Host pHost);

}
