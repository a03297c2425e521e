package com.galdalor.portal.orchestrator.business.service.backbase.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.integration.backbase.OrchestratorDao;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Orchestrator Business Service.
 */
@Service("orchestratorBusinessService")
public class OrchestratorBusinessServiceImpl implements OrchestratorBusinessService {



    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(OrchestratorBusinessServiceImpl.class);


    /**
     * OrchestratorDao bean.
     */
    private final OrchestratorDao orchestratorDao;


    private final ConfigurationBusinessService configurationService;


    /**
     * Create a new OrchestratorBusinessServiceImpl instance.
     * @param pOrchestratorDao OrchestratorDao instance
     * @param pConfigurationService the configuration business service
     */
    @Autowired
    public OrchestratorBusinessServiceImpl(final OrchestratorDao pOrchestratorDao,
                                           final ConfigurationBusinessService pConfigurationService) {
        this.orchestratorDao = pOrchestratorDao;
        this.configurationService = pConfigurationService;
    }

    /**
     * Publish packages to orchestrator.
     *
     * @param pOrchestratorHost   The orchestrator to publish to.
     * @param pWorkPackageBundlenterface The bundle of WorkPackages.
     */
    public void publish(Host pOrchestratorHost, WorkPackageBundle pWorkPackageBundlenterface)
            throws OrchestratorCommunicationException {
        this.orchestratorDao.publish(pOrchestratorHost, pWorkPackageBundlenterface);

    }

    @Override
    public PublishRequestPublishingJobs getOutboundRequestPublishingJobStates(Host targetOrchestrator,
                                                                              Collection<PublishRequestPublishingJob> publishRequestPublishingJobs)
            throws OrchestratorCommunicationException {

        return this.orchestratorDao.getRequestJobPublishStates(targetOrchestrator, publishRequestPublishingJobs);
    }


    /**
     * Retrieve work package logs.
     *
     * @param pTargetOrchestrator The orchestrator to get the logs from.
     * @param pWorkPackages The packages to get logs for.
     * @return The workpackages with complete log infos.
     * @throws OrchestratorCommunicationException If an exception occurs whilst receiving from the actual
     * publish results from the orchestrator.
     */
    public WorkPackages getOutboundPublishResults(Host pTargetOrchestrator, WorkPackages pWorkPackages)
            throws OrchestratorCommunicationException {
        WorkPackages lWorkPackages;

        // An empty input gets a new empty WorkPackages without contacting the orchestrator, so
        // callers always receive a non-null result for empty input.
        if (pWorkPackages.isEmpty()) {
            lWorkPackages = new WorkPackages();
        } else {
            lWorkPackages = this.orchestratorDao.getWorkPackageLogs(pTargetOrchestrator, pWorkPackages);
        }

        return lWorkPackages;
    }

    /**
     * Cancel an approval job on the target orchestrator.
     *
     * @param pTargetOrchestrator The orchestrator
     * @param pApprovalJob The approval job to cancel
     */
    public void cancelApprovalJob(Host pTargetOrchestrator, ApprovalJob pApprovalJob) {
        // A null host throws NullPointerException here, before the DAO is reached.
        LOGGER.debug("Attempting to cancel on orchestrator: {}", pTargetOrchestrator.getName());
        try {
            orchestratorDao.cancelApprovalJob(pTargetOrchestrator, pApprovalJob);
        } catch (OrchestratorCommunicationException oce) {
            // A communication failure is logged as a warning and swallowed, so the caller cannot
            // tell whether the cancel took effect.
            LOGGER.warn(LogEvents.WARN.APPROVALJOB_NOT_UPDATEABLE, pApprovalJob.getUuid(),
                    pTargetOrchestrator.getName());
        }
    }

    /**
     * Get the configuration for an external Orchestrator.
     *
     * @param targetOrchestratorName The orchestrator name.
     * @return Configuration belonging to an external orchestrator.
     * @throws ItemNotFoundException If no orchestrator is found with the name passed in.
     * @throws OrchestratorCommunicationException If the Orchestrator sends back an unexpected response.
     */
    @Override
    public Configuration getExternalConfiguration(String targetOrchestratorName) throws ItemNotFoundException,
            OrchestratorCommunicationException {

        Host targetOrchestrator = configurationService.findOrchestrator(targetOrchestratorName);
        // An unknown name is logged as a warning and then reported as ItemNotFoundException, so
        // the DAO is only called with a configured host.
        if (targetOrchestrator == null) {
            LOGGER.warn(LogEvents.WARN.ORCHESTRATOR_NOT_FOUND, targetOrchestratorName);
            throw new ItemNotFoundException("Orchestrator with name: " +
                    targetOrchestratorName + " not found.");
        }

        return orchestratorDao.getExternalConfiguration(targetOrchestrator);
    }
}
