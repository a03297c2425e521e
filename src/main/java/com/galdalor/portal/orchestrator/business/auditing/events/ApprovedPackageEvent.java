package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * This class defines approve package event
 *
 */
public class ApprovedPackageEvent extends OrchestratorPublishingEvent {

    /**
     *
     * @param pWorkPackage
     *            package that should be approved
     * @param pApproverId
     *            id of approver
     */
    public ApprovedPackageEvent(WorkPackage pWorkPackage, String pApproverId) {
        // Package-level audit entries get APPROVED_PACKAGE; link and content items carrying this
        // type become APPROVED_PUBLISHED or APPROVED_UNPUBLISHED in the base class.
        super(pWorkPackage, AuditEventType.APPROVED_PACKAGE, pApproverId);
    }
}
