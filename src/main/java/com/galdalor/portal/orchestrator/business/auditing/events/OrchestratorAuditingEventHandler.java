/*
 * Spring component, registered under the bean name orchestratorAuditingEventHandler, that extends
 * the foundation auditing handler built on the injected auditing service. It adds the approve,
 * publish, revoke and reject package event classes to the set of event classes it inherits from
 * that handler.
 */
package com.galdalor.portal.orchestrator.business.auditing.events;

import com.galdalor.portal.foundation.business.auditing.AuditingBusinessService;
import com.galdalor.portal.foundation.business.auditing.impl.AuditingEventHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("orchestratorAuditingEventHandler")
public class OrchestratorAuditingEventHandler extends AuditingEventHandler {

    /**
     * @param pAuditingBusinessService
     *            {@link AuditingBusinessService}
     */
    @Autowired
    public OrchestratorAuditingEventHandler(AuditingBusinessService pAuditingBusinessService) {
        super(pAuditingBusinessService);
        getSupportedEventClasses().add(ApprovedPackageEvent.class);
        getSupportedEventClasses().add(PublishedPackageEvent.class);
        getSupportedEventClasses().add(RevokedPackageEvent.class);
        getSupportedEventClasses().add(RejectedPackageEvent.class);
    }
}
