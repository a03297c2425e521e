/*
 * Persists audit events and reads them back through Hibernate HQL, either as a filtered,
 * optionally paged listing or as the distinct values found across all stored events. A filtered
 * lookup hands its criteria to AuditEventQueryFactory, which builds a count query, a select query
 * and, when metadata is requested, a query for the oldest audit date. getQueryResult then runs the
 * count first and runs the other queries only when it is non-zero. Every query runs on the current
 * Hibernate session obtained through AbstractDao, so callers need an active session context.
 */
package com.galdalor.portal.foundation.integration.persistence.auditing;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;
import com.galdalor.portal.foundation.integration.persistence.api.AuditEventDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.AbstractDao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Hibernate based persistence of audit events and lookup of audit metadata.
 * </p>
 */
@Repository ( "auditEventDao" )
public class AuditEventDaoImpl extends AbstractDao implements AuditEventDao {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditEventDaoImpl.class);

    // Constructor injection passes the factory to AbstractDao, which getSession needs before any
    // query here can run.
    @Autowired
    public AuditEventDaoImpl(SessionFactory sessionFactory) {
        setSessionFactory(sessionFactory);
    }

    @Override
    public AuditEvent saveEvent(AuditEvent auditEvent) {
        LOGGER.debug("saveEvent({})", auditEvent);
        // persist attaches the event to the current session, and the same instance is returned to
        // the caller rather than a copy.
        getSession().persist(auditEvent);
        return auditEvent;
    }

    @Override
    public AuditEvents findEventsByFilter(String context, AuditEventType[] auditEventTypes, String itemName, String itemTitle, String itemType, String userName, Date start, Date end, Boolean includeMeta, int offset, int pagesize) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "findEventsByFilter({},{},{},{},{},{},{},{},{})",
                    new Object[]{context, auditEventTypes, itemName, itemTitle, itemType
                    , userName, start, end, Integer.valueOf(offset), Integer.valueOf(pagesize)});
        }
        // Building one factory from the filter values lets the count, select and oldest-date
        // queries share the same criteria, so the total matches the listed rows.
        AuditEventQueryFactory auditEventQueryFactory = new AuditEventQueryFactory(context, auditEventTypes,
                itemName, itemTitle, itemType, userName, start, end);
        Query countQuery = auditEventQueryFactory.buildCountQuery(getSession());
        Query query = auditEventQueryFactory.createSelectQuery(getSession());
        Query queryUniqueDates = null;

        // When includeMeta is false the oldest-date query stays null, and getQueryResult leaves
        // the oldest audit date unset.
        if(includeMeta) {
            queryUniqueDates = auditEventQueryFactory.createOldestAuditDateQuery(getSession());
        }
        // A pagesize of -1 disables paging in getQueryResult; otherwise offset and pagesize select
        // one page.
        return getQueryResult(query, countQuery, queryUniqueDates, offset, pagesize);
    }

    @Override
    public AuditMetadata getMetadata() {
        // Runs four independent distinct-value queries over all audit events, each sorted, and
        // fills one AuditMetadata from them.
        AuditMetadata auditMetadata = new AuditMetadata();
        /*usernames*/
        Query q = getSession().createQuery("select distinct auditEvent.userName from AuditEvent auditEvent order by auditEvent.userName");
        List<String> usernames = (List<String>) q.list();
        auditMetadata.setUserNames(usernames);
		 /*item type*/
        q = getSession().createQuery("select distinct lower(auditEvent.itemType) from AuditEvent auditEvent order by lower(auditEvent.itemType)");
        List<String> itemTypes = (List<String>) q.list();
        auditMetadata.setItemTypes(itemTypes);
        /*auditEvent types*/
        q = getSession().createQuery("select distinct auditEvent.action from AuditEvent auditEvent order by auditEvent.action");
        // The action property is read back as AuditEventType values, matching the type the list is
        // cast to.
        List<AuditEventType> eventTypes = (List<AuditEventType>) q.list();
        auditMetadata.setAuditEventTypes(eventTypes);
        /*contexts*/
        q = getSession().createQuery("select distinct auditEvent.context from AuditEvent auditEvent  order by auditEvent.context");
        List<String> contexts = (List<String>) q.list();
        auditMetadata.setContexts(contexts);

        return auditMetadata;
    }

    private AuditEvents getQueryResult(Query query, Query countQuery, Query queryUniqueDates, int offset, int pagesize) {
        LOGGER.debug(
                "enter getQueryResult({},{},{})",
                new Object[]{query, Integer.valueOf(offset), Integer.valueOf(pagesize)});
        // The total is stored on the result even when only one page is listed, so callers can work
        // out how many pages exist.
        Long numberOfEvents = (Long) countQuery.uniqueResult();
        AuditEvents result = new AuditEvents();
        result.setNumberOfEvents(numberOfEvents);
        // A zero total returns at once: neither the select nor the oldest-date query runs, and the
        // event list stays empty.
        if (numberOfEvents == 0L) {
            LOGGER.debug("returning empty result set");
            return result;
        } else {
            if(queryUniqueDates != null) {
                Timestamp oldestTimestamp = (Timestamp) queryUniqueDates.uniqueResult();
                // Converts the JDBC Timestamp from the query into a plain java.util.Date for the
                // result.
                Date oldestDate = new Date(oldestTimestamp.getTime());
                result.setOldestAuditDate(oldestDate);
            }
            // a page size of -1 means no paging
            if (pagesize != -1) {
                // For example, offset 20 with pagesize 10 returns the 21st to 30th rows of the
                // ordered select.
                query.setFirstResult(offset);
                query.setMaxResults(pagesize);
            }
            for (Object oAuditEvent : query.list()) {
                AuditEvent auditEvent = (AuditEvent) oAuditEvent;
                // Fills the display text from the event type before the event is added, so each
                // listed event carries readable action text.
                auditEvent.setActionText(auditEvent.getAction().getHumanReadableText());
                result.getAuditEvents().add(auditEvent);
            }
            LOGGER.debug("returning {} results of total {}", Integer.valueOf(result.getAuditEvents().size()), numberOfEvents);
            return result;
        }
    }
}
