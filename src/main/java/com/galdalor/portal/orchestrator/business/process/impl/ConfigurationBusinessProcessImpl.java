/*
 * Resolves the URL of the portal server that a publishing job targets. It loads the job by id,
 * asks the orchestrator service for the external configuration of the job's target orchestrator,
 * and returns the URL of the first host listed there. Both services are set once in the
 * constructor and only read afterwards, so the class keeps no state between calls.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.orchestrator.business.process.ConfigurationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Default implementation of {@link ConfigurationBusinessProcess}
 * 
 */
@Controller
public class ConfigurationBusinessProcessImpl implements
        ConfigurationBusinessProcess {

    /**
     * Loads the publishing job by id; only its target orchestrator is read here.
     */
    private final PublishingJobBusinessService publishingJobService;

    /**
     * Supplies the external configuration of a named orchestrator, whose hosts give the portal
     * server URL.
     */
    private final OrchestratorBusinessService orchestratorService;

    /**
     * 
     * @param pPublishingJobService Publishing job business service
     * @param pOrchestratorService Orchestrator business service
     */
    @Autowired
    public ConfigurationBusinessProcessImpl(
            final PublishingJobBusinessService pPublishingJobService,
            final OrchestratorBusinessService pOrchestratorService) {

        publishingJobService = pPublishingJobService;
        orchestratorService = pOrchestratorService;

    }

    @Override
    public String getTargetPortalServerForPublishingJob(
            final String pPublishingJobId) throws ItemNotFoundException,
            OrchestratorCommunicationException {
        // From the loaded job, only the target orchestrator's name is used, to pick whose
        // configuration to fetch.
        final PublishingJob publishingJob = publishingJobService
                .get(pPublishingJobId);
        // at this point, we don't need to retrieve the entire published work
        // package.

        // find the orchestrator and it's corresponding portal server
        final Configuration configuration = orchestratorService
                .getExternalConfiguration(publishingJob.getTargetOrchestrator()
                        .getName());

        // Only the first host is used; with several hosts the collection's iteration order decides
        // which one, and an empty host collection makes next() throw NoSuchElementException.
        final Host targetPortalServer = configuration.getHosts().iterator()
                .next();

        // return the location of the portal server.
        return targetPortalServer.getUrl();
    }

}
