package com.galdalor.portal.orchestrator.integration.backbase;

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
 * Allows to perform the communication with the Orchestrator. Implementions MUST be thread safe.
 */
@SuppressWarnings("all")
public interface OrchestratorDao {


    /**
     * Calls the publish on the orchestrator .
     *
     * @param id     The orchestrator host.
     * @param bundle The bundle to publish.
     * @throws OrchestratorCommunicationException In case communication error occurred while calling the publish service method.
     */
    void publish(Host id, WorkPackageBundle bundle) throws OrchestratorCommunicationException;

    /**
     * Asks the orchestrator host for the current publish states of the given request publishing
     * jobs and returns them as a single collection.
     */
    PublishRequestPublishingJobs getRequestJobPublishStates(Host id, Collection<PublishRequestPublishingJob> jobs) throws OrchestratorCommunicationException;

    /**
     * Fetches the logs for the given work packages from the orchestrator host; the result is a
     * WorkPackages value separate from the argument passed in.
     */
    WorkPackages getWorkPackageLogs(Host id, WorkPackages workPackages) throws OrchestratorCommunicationException;

    /**
     * Calls the cancel on the orchestrator host.
     *
     * @param id          The orchestrator host.
     * @param approvalJob The approval job to cancel.
     * @throws OrchestratorCommunicationException In case communication error occurred while calling the cancel service method.
     */
    void cancelApprovalJob(Host id, ApprovalJob approvalJob) throws OrchestratorCommunicationException;

    /**
     * Retrieves the external configuration for the orchestrator host.
     *
     * @param id The orchestrator host.
     * @return the orchestrator configuration
     * @throws OrchestratorCommunicationException In case communication error occurred while calling getting the external config .
     */
    Configuration getExternalConfiguration(Host id) throws OrchestratorCommunicationException;


}
