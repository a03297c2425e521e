/*
 * Reads and writes the single last-publication-date record through the current Hibernate session.
 * getLastPublicationDate picks the row with the highest id while bypassing the second-level cache,
 * and turns any failure into null. storeLastPublicationDate reuses that row when one exists or
 * creates a new one, sets the date and exclusions, and saves it, wrapping any failure in
 * DataStoreException.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.repository.dao.LastPublicationDateDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;
import com.galdalor.portal.contentservices.repository.exception.DataStoreException;

import java.util.Date;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

/**
 * Queries objects of the data table and returns objects which represent results.
 */
public class LastPublicationDateHibernateDao extends AbstractHibernateDao<LastPublicationDate, Long> implements
        LastPublicationDateDao {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(LastPublicationDateHibernateDao.class);

    public LastPublicationDateHibernateDao() {
        // Tells the generic base DAO which entity class it manages.
        entityClass = LastPublicationDate.class;
    }

    @Override
    public LastPublicationDate getLastPublicationDate() {
        try {
            final Criteria criteria = sessionFactory.getCurrentSession().createCriteria(LastPublicationDate.class);
            // IMPORTANT: Disable cache.
            criteria.setCacheMode(CacheMode.IGNORE);
            // Only the row with the highest id is returned, so if several rows exist the others
            // are ignored.
            criteria.setMaxResults(1);
            criteria.addOrder(Order.desc("id"));
            final List<LastPublicationDate> lastPublicationDates = criteria.list();

            if (lastPublicationDates == null || lastPublicationDates.isEmpty()) {
                return null;
            }

            return lastPublicationDates.get(0);
        } catch (Exception ex) {
            // Any exception is logged at debug and reported as null, so callers cannot tell a
            // failure from an empty table.
            LOGGER.debug("No publication date found: " + ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void storeLastPublicationDate(final Date date, final String[] exclusionList) {
        try {
            // Updating the existing row instead of inserting keeps a store from adding a second
            // row when one is already present.
            LastPublicationDate lastPublicationDate = getLastPublicationDate();
            if (lastPublicationDate == null) {
                lastPublicationDate = new LastPublicationDate();
            }
            lastPublicationDate.setLastPublicationDate(date);
            lastPublicationDate.setExclusionsAsStringArray(exclusionList);
            // saveOrUpdate inserts the new instance or updates the loaded one; the write reaches
            // the database when the session flushes.
            sessionFactory.getCurrentSession().saveOrUpdate(lastPublicationDate);
        } catch (Exception ex) {
            throw new DataStoreException("Unable to store the last publication date:" + ex.getMessage(), ex);
        }
    }

}
