/*
 * Keeps the latest last-publication-date record and its exclusion list in the database through a
 * Hibernate session. Reading fetches the row with the highest id and treats any failure as no
 * record. Storing reuses that row when one is found, so repeated stores update it instead of
 * adding rows.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.domain.publishing.LastPublicationDate;
import com.galdalor.portal.foundation.integration.persistence.api.LastPublicationDateDao;

import java.util.Date;
import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * The Data Access Object for the {@link com.galdalor.portal.foundation.domain.publishing.LastPublicationDate} class.
 */
@Repository("lastPublicationDateDao")
public class LastPublicationDateDaoImpl extends AbstractDao implements
        LastPublicationDateDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LastPublicationDateDaoImpl.class);


    /**
     * The named session factory is injected through this setter and passed to the base class
     * before any query runs.
     */
    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    public LastPublicationDate getLastPublicationDate() {
        try {
            @SuppressWarnings("unchecked")
            Criteria criteria = getSession().createCriteria(LastPublicationDate.class);
            // IGNORE keeps the query from reading or filling the second-level cache, so the stored
            // row itself is read.
            criteria.setCacheMode(CacheMode.IGNORE);
            criteria.setMaxResults(1);     //get only latest
            // Descending id order with one result picks the highest id; for rows with ids 3, 7 and
            // 5 this returns 7.
            criteria.addOrder( Order.desc("id") );

            List<LastPublicationDate> lastPublicationDates = criteria.list();

            if(lastPublicationDates == null || lastPublicationDates.isEmpty()) {
                return null;
            } else {
                return lastPublicationDates.get(0);
            }
        } catch (Exception ex) {
            // Any query failure is logged only at debug and returned as null, the same result as
            // an empty table.
            LOGGER.debug("No publication date found: " + ex.getMessage(), ex);

            return null;
        }
    }

    public void storeLastPublicationDate(Date date, String[] exclusionList) throws FoundationDataException {
        try {
            // Because a failed read also yields null, a fresh record is created and saved in that
            // case.
            LastPublicationDate lastPublicationDate = getLastPublicationDate();
            if(lastPublicationDate == null) {
                lastPublicationDate = new LastPublicationDate();
            }

            lastPublicationDate.setLastPublicationDate(date);
            lastPublicationDate.setExclusionsAsStringArray(exclusionList);
            getSession().saveOrUpdate(lastPublicationDate);
        } catch (Exception ex) {
            // Every failure is wrapped with its cause kept.
            throw new FoundationDataException("Unable to store last publication date: " + ex.getMessage(), ex);
        }
    }
}
