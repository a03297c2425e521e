/*
 * Exposes publish requests over HTTP: one lookup by id, plus adding a request to the active work
 * package of a host and portal, adding requests for dependent content, and deleting a request.
 * Reads go to the publish request service. Every change goes through the request publication
 * process injected under the synchronized qualifier. Each changing endpoint builds a user from the
 * current servlet request and hands it to the process alongside the path values, so the process
 * knows who acted.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.orchestrator.business.process.RequestPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishRequestBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.presentation.security.UserUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("publishRequestController")
public class PublishRequestController extends BaseController {

    /**
     * Handles the three changing endpoints. The constructor receives the bean qualified as the
     * synchronized variant of the request publication process, not any other implementation of
     * that type.
     */
    private final RequestPublicationBusinessProcess requestPublicationBusinessProcess;

    private final PublishRequestBusinessService publishRequestService;

    /**
     * Spring resolves an injected HttpServletRequest in a singleton controller to the request of
     * the current call, so each handler turns its own caller into a user via userUtils.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private final UserUtils userUtils;

    @Autowired
    public PublishRequestController (@Qualifier("synchronizedRequestPublicationBusinessProcess") final RequestPublicationBusinessProcess pRequestPublicationBusinessProcess,
                                     final PublishRequestBusinessService pPublishRequestService,
                                     final UserUtils pUserUtils) {
        requestPublicationBusinessProcess = pRequestPublicationBusinessProcess;
        publishRequestService = pPublishRequestService;
        userUtils = pUserUtils;
    }

    /**
     * Returns the stored publish request with status 200. An unknown id raises
     * ItemNotFoundException, which is left to propagate out of the handler.
     */
    @RequestMapping(value = "/publishrequests/{publishRequestId}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public PublishRequest getPublishRequest(@PathVariable("publishRequestId") final String pPublishRequestId) throws ItemNotFoundException {
        return publishRequestService.get(pPublishRequestId);
    }

    /**
     * Adds a publish request to the active work package.
     *
     * @param pHostName      host ident of the work package
     * @param pPortalName    portal ident of the work package
     * @param pSourceRequest request to start
     * @return the added publish request
     * @throws com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException
     * @throws com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException
     * @throws com.galdalor.portal.orchestrator.commons.exception.DataException
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/active/publishrequests", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public PublishRequest startPublishRequest(@PathVariable("hostName") final String pHostName,
                                              @PathVariable("portalName") final String pPortalName,
                                              @RequestBody final PublishRequest pSourceRequest) throws ItemNotFoundException,
            PortalServerCommunicationException,
            DataException,
            InvalidWorkPackageActionException {

        // Host and portal select the active work package and the body supplies the request. The
        // user is read from the current servlet request at call time. The result of the process is
        // returned with status 201.
        return requestPublicationBusinessProcess.addPublishRequest(pHostName, pPortalName, pSourceRequest, userUtils.createFromRequest(request));
    }

    /**
     * Adds applicable content dependencies to the work package.
     *
     * @param pHostName   host ident of the work package
     * @param pPortalName portal ident of the work package
     * @return updated work package
     * @throws com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException
     * @throws com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException
     * @throws com.galdalor.portal.orchestrator.commons.exception.DataException
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/workpackages/active/dependencies", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public WorkPackage addContentDependencies(@PathVariable("hostName") final String pHostName,
                                              @PathVariable("portalName") final String pPortalName) throws ItemNotFoundException,
            PortalServerCommunicationException,
            DataException,
            InvalidWorkPackageActionException {

        // Takes no body, because the process derives the dependent content itself from the active
        // work package of host and portal. The whole updated work package is returned with status
        // 201, not just the added requests.
        return requestPublicationBusinessProcess.addPublishRequestsForDependentContent(pHostName, pPortalName, userUtils.createFromRequest(request));
    }

    @RequestMapping(value = "/publishrequests/{publishRequestId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePublishRequest(@PathVariable("publishRequestId") final String pPublishRequestId) throws ItemNotFoundException,
            InvalidWorkPackageActionException,
            PortalServerCommunicationException {
        // Replies 204 with no body. The user is passed so the process acts for the caller, and a
        // missing id or a disallowed work package action surfaces as the declared exceptions.
        requestPublicationBusinessProcess.deletePublishRequest(pPublishRequestId, userUtils.createFromRequest(request));
    }
}
