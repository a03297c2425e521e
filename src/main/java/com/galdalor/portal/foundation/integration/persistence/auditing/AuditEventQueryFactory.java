package com.galdalor.portal.foundation.integration.persistence.auditing;

import com.galdalor.portal.foundation.domain.auditing.AuditEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.util.StringUtils;

/**
 * Builds the queries of an audit event search from one set of filter values, so that the count,
 * the page and the oldest date all see the same events. A filter value that is null or empty is
 * not applied. Item name and title match as case-insensitive substrings; the item type may list
 * several types separated by commas, matched without regard to case; the dates bound the event
 * time inclusively.
 */
class AuditEventQueryFactory {

    private final String whereClause;

    /**
     * Each key matches a named parameter in whereClause, and bind sets every key on every query.
     * Hibernate rejects a name that the query does not contain, so a condition and its parameter
     * must always be added together.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    AuditEventQueryFactory(final String pContext, final AuditEventType[] pAuditEventTypes, final String pItemName,
            final String pItemTitle, final String pItemType, final String pUserName, final Date pStart,
            final Date pEnd) {
        final List<String> conditions = new ArrayList<String>();
        if (StringUtils.hasText(pContext)) {
            conditions.add("auditEvent.context = :context");
            parameters.put("context", pContext);
        }
        if (pAuditEventTypes != null && pAuditEventTypes.length > 0) {
            conditions.add("auditEvent.action in (:actions)");
            parameters.put("actions", Arrays.asList(pAuditEventTypes));
        }
        if (StringUtils.hasText(pItemName)) {
            conditions.add("upper(auditEvent.itemName) like :itemName");
            // Both sides are upper-cased, the value with Locale.ENGLISH so the result does not
            // depend on the server locale; "ab" becomes "%AB%". A percent sign or underscore in
            // the caller's text acts as a LIKE wildcard.
            parameters.put("itemName", "%" + pItemName.toUpperCase(Locale.ENGLISH) + "%");
        }
        if (StringUtils.hasText(pItemTitle)) {
            conditions.add("upper(auditEvent.itemTitle) like :itemTitle");
            parameters.put("itemTitle", "%" + pItemTitle.toUpperCase(Locale.ENGLISH) + "%");
        }
        if (StringUtils.hasText(pItemType)) {
            final List<String> itemTypes = new ArrayList<String>();
            // Blank entries are dropped, so "Page, ,LINK" gives [page, link]. If no entry remains,
            // no type condition is added rather than an empty IN list.
            for (String itemType : StringUtils.commaDelimitedListToStringArray(pItemType)) {
                if (StringUtils.hasText(itemType)) {
                    itemTypes.add(itemType.trim().toLowerCase(Locale.ENGLISH));
                }
            }
            if (!itemTypes.isEmpty()) {
                conditions.add("lower(auditEvent.itemType) in (:itemTypes)");
                parameters.put("itemTypes", itemTypes);
            }
        }
        if (StringUtils.hasText(pUserName)) {
            conditions.add("auditEvent.userName = :userName");
            parameters.put("userName", pUserName);
        }
        if (pStart != null) {
            conditions.add("auditEvent.timestamp >= :start");
            parameters.put("start", pStart);
        }
        if (pEnd != null) {
            conditions.add("auditEvent.timestamp <= :end");
            parameters.put("end", pEnd);
        }
        this.whereClause = conditions.isEmpty() ? "" : " where " + StringUtils.collectionToDelimitedString(conditions, " and ");
    }

    /**
     * @return a query for the number of matching events
     */
    Query buildCountQuery(final Session pSession) {
        return bind(pSession.createQuery("select count(auditEvent) from AuditEvent auditEvent" + whereClause));
    }

    /**
     * @return a query for the matching events, the newest first
     */
    Query createSelectQuery(final Session pSession) {
        // The id breaks ties between equal timestamps, so pages of the result keep a fixed order.
        return bind(pSession.createQuery("select auditEvent from AuditEvent auditEvent" + whereClause
                + " order by auditEvent.timestamp desc, auditEvent.auditEventId desc"));
    }

    /**
     * @return a query for the time of the oldest matching event
     */
    Query createOldestAuditDateQuery(final Session pSession) {
        // The result is null when no event matches.
        return bind(pSession.createQuery("select min(auditEvent.timestamp) from AuditEvent auditEvent" + whereClause));
    }

    private Query bind(final Query pQuery) {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // Collection values must go through setParameterList so that the IN list is expanded.
            if (parameter.getValue() instanceof List) {
                pQuery.setParameterList(parameter.getKey(), (List<?>) parameter.getValue());
            } else {
                pQuery.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return pQuery;
    }
}
