package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * This class defines revoke package event
 */
public class RevokedPackageEvent extends OrchestratorPublishingEvent {

    /**
     *
     * @param pWorkPackage
     *            {@link WorkPackage} that should be revoked.
     * @param pApproverId
     *            id of approver
     */
    public RevokedPackageEvent(WorkPackage pWorkPackage, String pApproverId) {
        // Package-level entries get REVOKED_PACKAGE, and items get REVOKED_PUBLISHED or
        // REVOKED_UNPUBLISHED according to each item's publish action.
        super(pWorkPackage, AuditEventType.REVOKED_PACKAGE, pApproverId);
    }
}
