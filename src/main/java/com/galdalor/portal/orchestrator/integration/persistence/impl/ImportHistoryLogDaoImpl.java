/*
 * Stores, updates and reads import history log entries through the Hibernate session provided by
 * AbstractDao. The constructor must hand over the SessionFactory before any method calls
 * getSession. Reads return one of three entries: the newest entry overall, the open entry for one
 * portal, or the newest entry created by one user.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;
import com.galdalor.portal.orchestrator.integration.persistence.ImportHistoryLogDao;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 *
 * This class contains data access definitions for persisting and
 * retrieving {@link com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog}
 * instances to/from database.
 */
@Repository("importHistoryLogDao")
public class ImportHistoryLogDaoImpl extends AbstractDao implements ImportHistoryLogDao {

    @Autowired
    public ImportHistoryLogDaoImpl(SessionFactory sessionFactory) {
        // SessionFactory is needed for AbstractDao 
        // functionality
        setSessionFactory(sessionFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLog(ImportHistoryLog logEntry) {
        getSession().persist(logEntry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLog(ImportHistoryLog logEntry) {
        getSession().update(logEntry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImportHistoryLog getCurrentImportEntry() {
        // An entry still running (null endDate) qualifies, and so does any entry whose endDate
        // equals the latest one, since max skips nulls. Ordering by itemId descending and keeping
        // one row picks the highest itemId among them, e.g. an open entry 7 and a finished entry 5
        // give 7.
        String queryString = "SELECT log FROM ImportHistoryLog log WHERE (log.endDate is NULL) or (log.endDate = (select max(log.endDate) FROM ImportHistoryLog log)) order by log.itemId desc";
        Query query = getSession().createQuery(queryString);
        query.setMaxResults(1);

        // Because of the one-row limit, uniqueResult cannot fail on several matches. It returns
        // null when no entry exists.
        return (ImportHistoryLog)query.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImportHistoryLog getCurrentImportEntryForPortal(String portalName) {
        // Without a row limit, this expects at most one entry with a null endDate per portal. Two
        // such entries make uniqueResult throw, and none returns null.
        String queryString = "SELECT log FROM ImportHistoryLog log WHERE log.endDate is NULL and log.portalName = :portalName";
        Query query = getSession().createQuery(queryString);
        query.setParameter("portalName", portalName);
        return (ImportHistoryLog)query.uniqueResult();
    }

    @Override
    public ImportHistoryLog getLastImportEntryForUser(String userName) {
        // The stored creatorUserId is matched against the given name, and the highest itemId is
        // treated as the latest import.
        String queryString = "SELECT log FROM ImportHistoryLog log WHERE log.creatorUserId = :userName order by log.itemId desc";
        Query query = getSession().createQuery(queryString);
        query.setParameter("userName", userName);
        query.setMaxResults(1);

        // Returns null when the user has never created an entry.
        return (ImportHistoryLog) query.uniqueResult();
    }
}
