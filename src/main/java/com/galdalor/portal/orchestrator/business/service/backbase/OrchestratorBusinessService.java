package com.galdalor.portal.orchestrator.business.service.backbase;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;

import java.util.Collection;

/**
 * Orchestrator Business Service.
 */
public interface OrchestratorBusinessService {

    /**
     * Publish packages to orchestrator.
     */
    void publish(Host pTargetOrchestrator, WorkPackageBundle pWorkPackageBundle)
            throws OrchestratorCommunicationException;

    /**
     * Retrieve the states of the supplied collection of request jobs.
     *
     *
     * @param pTargetOrchestrator the target orchestrator.
     * @param pRequestJobs the request jobs to check.
     * @return the job state in the target orchestrator.
     * @throws OrchestratorCommunicationException If an exception occurs whilst receiving from the actual
     * publish results from the orchestrator.
     */
    PublishRequestPublishingJobs getOutboundRequestPublishingJobStates(Host pTargetOrchestrator,
                                                                       Collection<PublishRequestPublishingJob>
                                                                               pRequestJobs)
        throws OrchestratorCommunicationException;

    /**
     * Retrieve work package logs.
     *
     * @param pTargetOrchestrator The orchestrator to get the logs from.
     * @param pWorkPackages       The packages to get logs for.
     * @return The workpackages with complete log info.
     * @throws OrchestratorCommunicationException If an exception occurs whilst receiving from the actual
     * publish results from the orchestrator.
     */
    WorkPackages getOutboundPublishResults(Host pTargetOrchestrator, WorkPackages pWorkPackages)
        throws OrchestratorCommunicationException;

    /**
     * Cancel an approval job on the target orchestrator.
     *
     * @param pTargetOrchestrator The orchestrator
     * @param pApprovalJob The approval job to cancel
     */
    void cancelApprovalJob(Host pTargetOrchestrator, ApprovalJob pApprovalJob);

    /**
     * Retrieve the configuration from an external orchestrator.
     *
     * @param targetOrchestratorName The orchestrator name.
     * @return Configuration belonging to an external orchestrator.
     * @throws ItemNotFoundException If no orchestrator is found with the name passed in.
     * @throws OrchestratorCommunicationException If the Orchestrator sends back an unexpected response.
     */
    Configuration getExternalConfiguration(String targetOrchestratorName)
        throws ItemNotFoundException, OrchestratorCommunicationException;

}
