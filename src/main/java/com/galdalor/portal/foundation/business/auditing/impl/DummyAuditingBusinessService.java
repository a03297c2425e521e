package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.foundation.business.auditing.AuditingBusinessService;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;

import java.util.Date;

/**
 * Dummy implementation of the {@code AuditingBusinessService}. Useful when auditing is not required.
 * 
 */
public class DummyAuditingBusinessService implements AuditingBusinessService {

    /** {@inheritDoc} */
    @Override
    public AuditEvent createAuditEvent(AuditEvent pAuditEvent) {
        // Returned as given, with no salt, hash or ID set, and without the checked exceptions the
        // interface allows.
        return pAuditEvent;
    }

    /** {@inheritDoc} */
    @Override
    public AuditEvents getAuditEvents(String pContext, AuditEventType[] pEventTypes, String pItemName, String pItemTitle,
            String pItemRepositoryType, String pUserName, Date pStartDate, Date pEndDate, Boolean pHashVerification,
            int pOffset, int pPageSize) {
        // Every filter and paging argument is ignored; the result is a new instance, never null.
        return new AuditEvents();
    }

    /** {@inheritDoc} */
    @Override
    public AuditMetadata getAuditMetadata() {
        return new AuditMetadata();
    }

}
