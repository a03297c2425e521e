/*
 * Gives access to the stored last publication date by passing each read and store to the DAO
 * supplied at construction. Any exception from the DAO is turned into a
 * LastPublicationDateException that adds the cause's message and keeps the cause. Reads run in a
 * read-only transaction. Stores join the caller's transaction, or start one, and roll back when an
 * exception leaves the method.
 */
package com.galdalor.portal.contentservices.repository.service.impl;

import com.galdalor.portal.contentservices.repository.dao.LastPublicationDateDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;
import com.galdalor.portal.contentservices.repository.exception.LastPublicationDateException;
import com.galdalor.portal.contentservices.repository.service.LastPublicationDateService;

import java.util.Date;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of LastPublicationDateService.
 *
 */
public class LastPublicationDateServiceImpl implements LastPublicationDateService {

    /**
     * Set once by the constructor and not checked for null; a null DAO makes each call fail with a
     * NullPointerException, which is wrapped like any DAO failure.
     */
    private final LastPublicationDateDao lastPublicationDateDao;

    /**
     * Creates a new LastPublicationDateServiceImpl.
     *
     * @param lastPublicationDateDao  the last publication date DAO
     */
    public LastPublicationDateServiceImpl(final LastPublicationDateDao lastPublicationDateDao) {
        this.lastPublicationDateDao = lastPublicationDateDao;
    }

    @Override
    @Transactional(readOnly = true)
    public LastPublicationDate getLastPublicationDate() throws LastPublicationDateException {
        try {
            return lastPublicationDateDao.getLastPublicationDate();
        } catch (final Exception ex) {
            // any DAO failure is wrapped in a LastPublicationDateException
            throw new LastPublicationDateException("Unable to retrieve last publication date: " + ex.getMessage(), ex);
        }
    }

    /**
     * Spring rolls back only on unchecked exceptions by default; rollbackFor widens this to every
     * Exception, so the wrapped exception rolls back the store whether or not it is checked.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void storeLastPublicationDate(final Date date, final String[] exclusionList)
            throws LastPublicationDateException {
        try {
            lastPublicationDateDao.storeLastPublicationDate(date, exclusionList);
        } catch (final Exception ex) {
            // any DAO failure is wrapped in a LastPublicationDateException
            throw new LastPublicationDateException("Unable to store last publication date: " + ex.getMessage(), ex);
        }
    }
}
