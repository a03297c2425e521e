package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A controller providing read access to the Orchestrator's configuration.
 */
@Controller("configurationController")
public class ConfigurationController extends BaseController {

    /**
     * Serves this instance's own settings and publish chains; reading another orchestrator goes
     * through orchestratorBusinessService.
     */
    private final ConfigurationBusinessService configurationService;

    private final OrchestratorBusinessService orchestratorBusinessService;

    /**
     * Constructor.
     *
     * @param pConfigurationService  A ConfigurationBusinessService.
     * @param pOrchestratorBusinessService A OrchestratorBusinessService
     */
    @Autowired
    public ConfigurationController(final ConfigurationBusinessService pConfigurationService,
                                   final OrchestratorBusinessService pOrchestratorBusinessService) {
        super();
        this.configurationService = pConfigurationService;
        this.orchestratorBusinessService = pOrchestratorBusinessService;
    }

    /**
     * Returns all Publication chains, used for searching the sequences that can be used in an Orchestrator
     * configuration.
     *
     * @return The publication chains object
     */
    @RequestMapping(value = "/publishchains", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public PublishChains getPublishChains() {
        // Used to find the sequences that can be named in a configuration.
        return configurationService.getPublishChains();
    }

    /**
     * Returns current configuration of that Orchestrator instance.
     *
     * @return current configuration of that Orchestrator instance
     */
    @RequestMapping(value = "/configuration", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Configuration getConfiguration() {
        return configurationService.getConfiguration();
    }

    /**
     * Returns current configuration of a target orchestrator instance.
     *
     * @return current configuration of a target orchestrator instance
     */
    @RequestMapping(value = "/configuration/{targetOrchestrator}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Configuration getExternalConfiguration(@PathVariable("targetOrchestrator")
            final String pTargetOrchestratorName) throws ItemNotFoundException, OrchestratorCommunicationException {
        // This call goes to another instance, so an unknown name gives 404 and a failed call gives
        // 500 with ORCHESTRATOR_UNREACHABLE.
        return orchestratorBusinessService.getExternalConfiguration(pTargetOrchestratorName);
    }

}
