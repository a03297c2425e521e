package com.galdalor.portal.foundation.business.auditing;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * The {@code AuditingBusinessService} is used to store an {@link AuditEvent} into the repository and eventually retrieve
 * storded events back.
 *
 */
public interface AuditingBusinessService {

    /**
     * Creates an Audit Event record in the repository.
     * 
     * @param pAuditEvent
     *            the audit event to persist.
     * @return the audit event stored.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    AuditEvent createAuditEvent(AuditEvent pAuditEvent) throws NoSuchAlgorithmException, UnsupportedEncodingException;

    /**
     * Retrieves a sub set of the repository content using the parameters passed as a filter.
     * 
     * @param pContext
     *            a string representing the portal context
     * @param pEventTypes
     *            a list of audit event types to include
     * @param pItemName
     *            a string representing the portal item name
     * @param pItemTitle
     *            a string representing the portal item title
     * @param pItemRepositoryType
     *            a string representing the portal item's repository type
     * @param pUserName
     *            a string representing the portal the user name
     * @param pStartDate
     *            date which defines the start boundary of the search event scope.
     * @param pEndDate
     *            date which defines the end boundary of the search event scope.
     * @param pPageSize
     *            the maximum number of returned results
     * @param pOffset
     *            a counter of pages
     * @return an {@link AuditEvents} empty if no results are found
     */
    AuditEvents getAuditEvents(String pContext, AuditEventType[] pEventTypes, String pItemName, String pItemTitle,
            String pItemRepositoryType, String pUserName, Date pStartDate, Date pEndDate, Boolean pHashVerification,
            int pOffset, int pPageSize);

    /**
     * Retrieves all the distinct registered contexts and user names storded into the repository.
     * 
     * @return a metadata object contain all arrays of distrinct data.
     */
    AuditMetadata getAuditMetadata();
}
