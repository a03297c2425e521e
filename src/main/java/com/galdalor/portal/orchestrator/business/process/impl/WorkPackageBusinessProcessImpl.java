/*
 * Re-submits every publish request of an existing work package as a new request for the given
 * host, portal and user, and returns the work package the new requests end up in. remark validates
 * its arguments, loads the package by UUID and copies each request's source item ref. It then
 * hands each copy to the synchronized request process, whose per-user lock stays held until
 * remark's transaction ends.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.RequestPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.WorkPackageBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Provides business logic and operations related to work packages.
 */
@Component("workPackageBusinessProcess")
public class WorkPackageBusinessProcessImpl implements WorkPackageBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(WorkPackageBusinessProcessImpl.class);
    private final transient WorkPackageBusinessService workPackageBusinessService;
    /**
     * Wired to the synchronized wrapper, so the additions remark makes are serialised per user;
     * transient only matters for Java serialization.
     */
    private final transient RequestPublicationBusinessProcess requestProcess;

    @Autowired
    public WorkPackageBusinessProcessImpl(
            final WorkPackageBusinessService pWorkPackageBusinessService,
            @Qualifier("synchronizedRequestPublicationBusinessProcess") final RequestPublicationBusinessProcess pRequestPublicationBusinessProcess) {

        this.workPackageBusinessService = pWorkPackageBusinessService;
        this.requestProcess= pRequestPublicationBusinessProcess;
    }

    /**
     * Arguments are checked in the order UUID, host, portal, user, and each failure logs before
     * throwing IllegalArgumentException; StringUtils.hasText rejects null, empty and blank
     * strings, so a host of " " fails.
     */
    @Override
    @Transactional(
            rollbackFor = Exception.class
    )
    public WorkPackage remark(String pHostName, final String pPortalName, final User pUser, final String pWorkPackageUuid)
            throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException {

        //Validate parameters.

        if(!StringUtils.hasText(pWorkPackageUuid)){
            LOGGER.error(LogEvents.ERROR.REMARK_WORK_PACKAGE_ID_MISSING_UUID);
            throw new IllegalArgumentException("Remark a WorkPackage based on uuid (no uuid given).");
        }
        if(!StringUtils.hasText(pHostName)){
            LOGGER.error(LogEvents.ERROR.REMARK_WORK_PACKAGE_ID_MISSING_HOST);
            throw new IllegalArgumentException("You must supply a hostname.");
        }
        if(!StringUtils.hasText(pPortalName)){
            LOGGER.error(LogEvents.ERROR.REMARK_WORK_PACKAGE_ID_MISSING_PORTAL_NAME);
            throw new IllegalArgumentException("You must supply a portal name.");
        }
        if(pUser == null || !StringUtils.hasText(pUser.getUsername())){
            LOGGER.error(LogEvents.ERROR.REMARK_WORK_PACKAGE_ID_MISSING_USER);
            throw new IllegalArgumentException("You must supply a user.");
        }




        WorkPackage workPackage = this.workPackageBusinessService.getByUUID(pWorkPackageUuid);

        // Stays null when the loaded package has no publish requests, so remark then returns null.
        WorkPackage newWorkPackage=null;

        for (PublishRequest oriPublishRequest : workPackage.getPublishRequests()) {
            PublishRequest newPublishRequest = new PublishRequest();
            SourceItemRef oriSourceItemRef = oriPublishRequest.getSourceItemReference();
            // The copy takes the context name, item name, type, action type, item object and
            // resolving strategy from the original, but its second argument is the work package's
            // repository reference and its fifth is true.
            SourceItemRef newSourceItemRef = new SourceItemRef(
                    oriSourceItemRef.getContextItemName(),
                    workPackage.getRepositoryReference(),
                    oriSourceItemRef.getItemName(),
                    oriSourceItemRef.getItemType(),
                    true,
                    oriSourceItemRef.getPublishActionType(),
                    oriSourceItemRef.getItem(),
                    oriSourceItemRef.getResolvingStrategy()
            );
            newSourceItemRef.setItemTitle(oriSourceItemRef.getItemTitle());
            // The item type is set again after construction, with the same value the constructor
            // received.
            newSourceItemRef.setItemType(oriSourceItemRef.getItemType());
            newPublishRequest.setSourceItemReference(newSourceItemRef);

            // Each call goes through the delegate's full validation and work package lookup;
            // within one remark transaction the same thread re-enters the user's ReentrantLock
            // once per request and releases every hold when the transaction completes.
            PublishRequest createdRequest = this.requestProcess.addPublishRequest(pHostName, pPortalName, newPublishRequest, pUser) ;
            // Overwritten on each pass, so the result is the work package of the last created
            // request.
            newWorkPackage  = createdRequest.getWorkPackage();
        }
        return newWorkPackage;
    }
}
