/*
 * Declares one operation, which adds a remark to a work package identified by UUID, for a target
 * portal server and on behalf of a user.
 */
package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

import org.springframework.stereotype.Component;

@Component("workPackageBusinessProcess")
public interface WorkPackageBusinessProcess {

    /**
     * Returns the work package after the remark; lookup, portal-communication and invalid-action
     * failures are declared.
     */
    WorkPackage remark(String workPackageUUID, String targetPortalServerBaseUrl, User pUser, String remark)
            throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException;

}
