package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.service.highavaliability.MasterAssigningService;
import com.galdalor.portal.orchestrator.business.service.highavaliability.NodeLifecycleService;
import com.galdalor.portal.orchestrator.domain.Nodes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Rest controller to serve information about the nodes.
 *
 */
@Controller
public class NodeController extends BaseController {

    /**
     * Both services are set only in the constructor.
     */
    private NodeLifecycleService nodeLifecycleService;

    private MasterAssigningService masterAssigningService;


    /**
     * Constructor.
     *
     * @param nodeLifecycleService   An instance of NodeLifecycleService
     */
    @Autowired
    public NodeController(NodeLifecycleService nodeLifecycleService, @Qualifier("manualMasterAssigningService")
        MasterAssigningService masterAssigningService) {
        this.nodeLifecycleService = nodeLifecycleService;
        this.masterAssigningService = masterAssigningService;
    }

    /**
     * Return the list of active nodes by last time touched
     *
     * @return the list of active nodes by last time touched
     */
    @RequestMapping(value = "/nodes", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Nodes getNodes() {
        return nodeLifecycleService.getAll();
    }


    /**
     * Assign a node to be a Master explicitly
     *
     * @param id ID of a Node that becomes master
     * @return the list of active nodes by last time touched
     */
    @RequestMapping(value = "/nodes/{id}/master", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Nodes assignTheMaster(@PathVariable("id") final Long id) {
        // The order matters: suggest records the chosen node first, then assignMaster acts on that
        // choice.
        masterAssigningService.suggest(id);
        masterAssigningService.assignMaster();
        // The list is read again so the response shows the nodes after the reassignment.
        return nodeLifecycleService.getAll();
    }

}
