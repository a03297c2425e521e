package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Abstract base class for all Dao implementation classes. It simply
 * holds a SessionFactory, which is required by all Dao classes anyway.
 *
 */
public abstract class AbstractDao {

    /** logger */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(AbstractDao.class);

    /** the sessionFactory to be used by all subclasses */
    private SessionFactory sessionFactory;

    /**
     * @return A valid session which can be used for Hibernate.
     */
    public Session getSession() {
    	// Every subclass query goes through this session, bound to the current context rather than
    	// opened here, so callers never close it themselves.
    	try {
    		return sessionFactory.getCurrentSession();
    	} catch (DataAccessResourceFailureException e) {
    		// Only the cause's message is logged, so a failure exception without a cause would
    		// throw a NullPointerException here and hide the original error.
    		LOGGER.error(LogEvents.ERROR.HIBERNATE_ERROR_GET_SESSION, e.getCause().getMessage());
    		throw e;
    	}
    }


    /**
     * Set the session factory.
     */
    public void setSessionFactory(SessionFactory pSessionFactory) {
        this.sessionFactory = pSessionFactory;
    }
}
