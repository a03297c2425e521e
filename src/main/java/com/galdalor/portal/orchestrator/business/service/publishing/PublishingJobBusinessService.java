/*
 * Declares the publishing-job operations: lookup by UUID, queries by target host or by host name
 * and status, status changes, and gathering target hosts from a tree of jobs.
 */
package com.galdalor.portal.orchestrator.business.service.publishing;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;

import java.util.Collection;

public interface PublishingJobBusinessService {

    public PublishingJob get(String pUuid) throws ItemNotFoundException;

    public PublishingJobs getProcessingOutboundPublishingJobsForHost(Host pTargetOrchestrator);

    public void updateState(PublishingJob pPublishingJob,
            PublishingJobStatus pStatus);

    /**
     * Fills the caller's hostList instead of returning a collection; the implementation below
     * visits child jobs recursively.
     */
    public void addPublishingTargetOrchestratorsToHostList(Collection<PublishingJob> publishingJobs,
            Collection<Host> hostList);

    public PublishingJobs getByHostnameStatus(String pTargetOrchestratorName, PublishingJobStatus pState);

}
