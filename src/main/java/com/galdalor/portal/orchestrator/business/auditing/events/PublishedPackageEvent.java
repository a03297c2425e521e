package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * This class defines event when whole package has been published
 */
public class PublishedPackageEvent extends OrchestratorPublishingEvent {

    /**
     *
     * @param pWorkPackage {@link WorkPackage}
     */
    public PublishedPackageEvent(WorkPackage pWorkPackage) {
        // Passes no approver, so the audit actor becomes the package owner. Items map to plain
        // PUBLISHED or UNPUBLISHED.
        super(pWorkPackage, AuditEventType.PUBLISHED_PACKAGE, null);
    }
}
