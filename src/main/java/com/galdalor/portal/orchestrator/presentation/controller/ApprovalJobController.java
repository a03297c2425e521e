package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.process.ApprovalBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.publishing.ApprovalJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobsOverview;
import com.galdalor.portal.orchestrator.presentation.security.UserUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A controller for getting & updating an approval job from/to database.
 */
@Controller("jobController")
public class ApprovalJobController extends BaseController {

    /**
     * Read by getJob, getOverview and cancelApprovalJob; status changes and revocation go through
     * approvalBusinessProcess instead.
     */
    private final ApprovalJobBusinessService jobBusinessService;

    private final ApprovalBusinessProcess approvalBusinessProcess;

    /**
     * Spring injects a request-scoped proxy here, so each handler call sees the request it is
     * serving even though the controller is a singleton.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * Constructor.
     *
     * @param pJobBusinessService         A approval job business service
     * @param pApprovalBusinessProcess    A approval business process
     * @param pUserUtils                  A UserUtils
     */
    @Autowired
    public ApprovalJobController(
            final ApprovalJobBusinessService pJobBusinessService,
            final ApprovalBusinessProcess pApprovalBusinessProcess,
            final UserUtils pUserUtils) {
        super();
        // All three collaborators are assigned here; the field annotations add nothing once the
        // constructor has set them.
        jobBusinessService = pJobBusinessService;
        approvalBusinessProcess = pApprovalBusinessProcess;
        userUtils = pUserUtils;
    }

    /**
     * The value comes from the constructor; a final field is assigned once, before any handler
     * runs.
     */
    @Autowired
    private final UserUtils userUtils;

    /**
     * Retrieve the ApprovalJob with the specified id.
     *
     * @param pJobId The id of the ApprovalJob to be read in
     * @return The ApprovalJob
     * @throws com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException When the ApprovalJob with the
     * given id does not exist
     */
    @RequestMapping(value = "/approvaljobs/{approvalJobId}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ApprovalJob getJob(@PathVariable("approvalJobId") final String pJobId) throws ItemNotFoundException {
        // An unknown id surfaces as ItemNotFoundException, which BaseController maps to 404 with
        // ITEM_NOT_FOUND.
        return jobBusinessService.get(pJobId);
    }

    /**
     * Returns an overview of the jobs that the user of the current request is allowed to see.
     *
     * @param pHostName             hostname of the Backbase environment to be publish to
     * @param pPortalName           name of the desired portal
     * @return an ApprovalJobsOverview
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/approvaljobs/overview",
            method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ApprovalJobsOverview getOverview(@PathVariable("hostName") final String pHostName,
            @PathVariable("portalName") final String pPortalName) {
        // The user is built from the current request, so two callers asking for the same host and
        // portal can get different overviews.
        return jobBusinessService.getOverview(userUtils.createFromRequest(request), pHostName, pPortalName);
    }

    /**
     * Updates a approval job.
     *
     * @param approvalJobId The id of the approval job to be updated
     * @param pDelta The approval job to be updated
     * @throws com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException When the given approval job id
     * does not exist
     * @throws com.galdalor.portal.orchestrator.commons.exception.DataException When fails runs sequence flow
     * @throws com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException When reload config
     * fails
     * @throws com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException When action not
     * allowed/needed
     * @throws IOException .
     * @throws JAXBException .
     * @throws InvalidWorkPackageActionException .
     * @throws PortalServerCommunicationException .
     * @throws EventHandlerException .
     */
    @RequestMapping(value = "/approvaljobs/{approvalJobId}",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateApprovalJob(@PathVariable("approvalJobId") final String approvalJobId,
            @RequestBody final ApprovalJob pDelta) throws ItemNotFoundException, DataException,
            OrchestratorCommunicationException, InvalidWorkPackageActionException, IOException,
            JAXBException, PortalServerCommunicationException, EventHandlerException {
        // The acting user is taken from the request rather than from the body, so the delta cannot
        // name who performs the change.
        approvalBusinessProcess.updateApprovalJobStatus(approvalJobId, pDelta,
                userUtils.createFromRequest(request));
    }

    /**
     * Cancel a approval job.
     *
     * @param approvalJobId The id of the approval job to be cancelled
     * @throws ItemNotFoundException When the given approval job id does not exist
     */
    @RequestMapping(value = "/approvaljobs/{approvalJobId}/cancel",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void cancelApprovalJob(@PathVariable("approvalJobId") final String approvalJobId)
            throws ItemNotFoundException {
        // Only PUT on the cancel path, as OrchestratorDaoImpl sends it, reaches this handler.
        jobBusinessService.cancelApprovalJob(approvalJobId);
    }

    /**
     * Cancel all approvals of user.
     *
     * @param hostName    The name of the host
     * @param portalName  The name of the portal
     * @throws PortalServerCommunicationException When it fails to revoke the sequence flow instance
     * @throws ItemNotFoundException When it fails to find the user information
     */
    @RequestMapping(value = "/hosts/{hostName}/portals/{portalName}/unlockrequests",
            method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void unlockRequest(@PathVariable("hostName") final String hostName,
            @PathVariable("portalName") final String portalName) throws PortalServerCommunicationException,
            ItemNotFoundException {
        // Only portalName and the user are passed on; hostName is bound from the path but plays no
        // part in the revocation.
        approvalBusinessProcess.revokeAllinPortal(portalName, userUtils.createFromRequest(request));
    }
}
