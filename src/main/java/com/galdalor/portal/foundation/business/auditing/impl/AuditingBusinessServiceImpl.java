/*
 * Persists audit events after stamping each with a salted SHA-512 digest, and hands filtered
 * searches and metadata lookups to the injected AuditEventDao. createAuditEvent first passes the
 * event to AuditEventHashGenerator.hashAuditEvent, which writes salt and hash onto that same
 * object, then saves it inside a read-write transaction that rolls back on any Exception,
 * including the checked hashing exceptions. The two read methods run in read-only transactions and
 * pass their arguments through unchanged, so filtering, paging and hash verification are left
 * entirely to the DAO.
 */
package com.galdalor.portal.foundation.business.auditing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.auditing.AuditingBusinessService;
import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.auditing.AuditEvents;
import com.galdalor.portal.foundation.domain.auditing.AuditMetadata;
import com.galdalor.portal.foundation.integration.persistence.api.AuditEventDao;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bussiness service which implements the {@link AuditingBusinessService} contract.
 * 
 * 
 */
@Service("auditingBusinessService")
public class AuditingBusinessServiceImpl implements AuditingBusinessService {

    // -- logging ----------------------------------------------------------------------------------------------

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AuditingBusinessService.class);

  // -- instance members -----------------------------------------------------------------------------------------------------------------

    private final AuditEventDao auditEventDao;

    // -- constructor of bean --------------------------------------------------------------------------------------------------------------

    @Autowired
    public AuditingBusinessServiceImpl(final AuditEventDao pAuditEventDao) {
        this.auditEventDao = pAuditEventDao;
    }

    // -- bussiness methods ----------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public AuditEvent createAuditEvent(final AuditEvent pAuditEvent) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashing must come before the save so the stored record carries its salt and hash;
        // hashAuditEvent returns the object it was given, so hashedEvent is pAuditEvent itself,
        // now mutated, and a missing SHA-512 or UTF-8 support throws here before anything reaches
        // the DAO.
        final AuditEvent hashedEvent = AuditEventHashGenerator.hashAuditEvent(pAuditEvent);
        LOGGER.debug("createAuditEvent({})", hashedEvent);

        // The instance returned by the DAO, not the argument, is what the caller receives, and its
        // ID is what gets logged next.
        final AuditEvent storedEvent = this.auditEventDao.saveEvent(hashedEvent);

        LOGGER.debug("Saved under ID [{}]", storedEvent.getAuditEventId());

        return storedEvent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public AuditEvents getAuditEvents(final String pContext, final AuditEventType[] pEventTypes,
            final String pItemName, final String pItemTitle, final String pItemRepositoryType, final String pUserName,
            final Date pStartDate, final Date pEndDate, final Boolean pHashVerification, final int pOffset, final int pPageSize) {

        LOGGER.debug("getAuditEvents({},{},{},{},{},{},{},{},{},{},{})", pContext, pEventTypes, pItemName, pItemTitle,
                pItemRepositoryType, pUserName, pStartDate, pEndDate, pHashVerification, pOffset, pPageSize);

        // Arguments reach the DAO in signature order with pOffset before pPageSize, matching the
        // interface; swapping the two ints here would compile and silently change paging.
        return this.auditEventDao.findEventsByFilter(pContext, pEventTypes, pItemName, pItemTitle, pItemRepositoryType, pUserName, pStartDate, pEndDate,
                pHashVerification, pOffset, pPageSize);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public AuditMetadata getAuditMetadata() {
        LOGGER.debug("getAuditMetadata()");
        // Nothing is filtered or cached at this layer; each call delegates straight to the DAO.
        return this.auditEventDao.getMetadata();
    }
}
