/*
 * Declares the approval operations that callers use: updating the status of an approval job for a
 * work package, and revoking in the portal for a named approver.
 */
package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.io.IOException;

import javax.xml.bind.JAXBException;

public interface ApprovalBusinessProcess {

    /**
     * Callers must handle a wide set of checked failures, covering lookup, invalid actions, IO,
     * XML binding, orchestrator and portal communication, and event handling.
     */
    void updateApprovalJobStatus(String workpackageId, ApprovalJob approvalJob, User user) throws ItemNotFoundException, OrchestratorCommunicationException,
            InvalidWorkPackageActionException, IOException, JAXBException, PortalServerCommunicationException, EventHandlerException;
    
    /**
     * Only lookup and portal-communication failures are declared here.
     */
    void revokeAllinPortal(String approver, User user) throws ItemNotFoundException, PortalServerCommunicationException;
    
}
