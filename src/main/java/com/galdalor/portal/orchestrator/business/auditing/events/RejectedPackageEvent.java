package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * This class defines reject package event
 */
public class RejectedPackageEvent extends OrchestratorPublishingEvent {

    /**
     *
     * @param pWorkPackage
     *            {@link WorkPackage} that should be rejected
     * @param pApproverId
     *            id of approver
     */
    public RejectedPackageEvent(WorkPackage pWorkPackage, String pApproverId) {
        // Package-level entries get REJECTED_PACKAGE, and items get REJECTED_PUBLISHED or
        // REJECTED_UNPUBLISHED according to each item's publish action.
        super(pWorkPackage, AuditEventType.REJECTED_PACKAGE, pApproverId);
    }
}
