/*
 * Serves two kinds of path. The bare /orchestrator path returns the destination reported by the
 * proxy service as the response body. Every deeper path is handed, with the raw servlet request
 * and response, to that same service to relay. The controller keeps no per-request state, and the
 * injected service is its only collaborator beyond what the base class receives.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.service.OrchestratorProxyBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Exposes the orchestrator destination and relays requests under
 * /orchestrator to the orchestrator proxy service.
 */
@Controller
public class OrchestratorController extends AbstractBaseController {

	private final OrchestratorProxyBusinessService orchestratorService;
	
    @Autowired
    public OrchestratorController(
    		OrchestratorProxyBusinessService pOrchestratorService,
            @Qualifier(value = "jaxb2Marshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        super(pMarshaller, pApplicationConfiguration);
        this.orchestratorService = pOrchestratorService;
    }

	
    @RequestMapping(value = "/orchestrator")
    @ResponseBody
    public String getDestination() {
        return orchestratorService.getOrchestratorDestination();
    }

    @RequestMapping(value = "/orchestrator/**")
    public void orchestratorProxy(HttpServletRequest request, HttpServletResponse response) throws IOException, MalformedProxyUriException, BackbaseConfigurationException {
    	// The void return means the service writes the response itself, and its I/O, URI and
    	// configuration exceptions propagate out of this method unhandled.
    	orchestratorService.relayRequest(request, response);
    }
    
}
