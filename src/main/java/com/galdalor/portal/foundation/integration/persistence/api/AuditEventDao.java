package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;

import java.util.Date;

/**
 * <pre>
 * Performing CRUD operations on auditevents
 * </pre>
 */
public interface AuditEventDao {

    /**
     * <pre>
     * Store a given auditevent in the datastore
     * </pre>
     *
     * @param pAuditEvent
     *              the auditevent to be stored
     * @return the stored auditevent
     */
    AuditEvent saveEvent(AuditEvent pAuditEvent);
    
    /**
     * Find auditevents by a given filter
     *
     * @param user
     *            the user to match
     * @param type
     *            the event types to match
     * @param action
     *            the action to match
     * @param object
     *            the object to match
     * @param status
     *            the status to match
     * @param changeId
     *            the change id to match
     * @param startDate
     *            the start of the date range
     * @param endDate
     *            the end of the date range
     * @param success
     *            the success flag to match
     * @param offset
     *            the page offset
     * @param limit
     *            the max page limit
     *
     * @return the events list
     */
    AuditEvents findEventsByFilter(String user, AuditEventType[] type, String action, String object,
            String status, String changeId, Date startDate, Date endDate, Boolean success, int offset, int limit);

    /**
     * retrieve the metadata
     *
     * @return the auditmetadata collection stored
     */
    AuditMetadata getMetadata();

}
