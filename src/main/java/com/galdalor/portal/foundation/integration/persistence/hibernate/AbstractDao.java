/*
 * Holds the Hibernate SessionFactory shared by the DAO subclasses and hands out the session bound
 * to the current context, logging a failure to obtain it before rethrowing.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.persistence.hibernate.logging.LogEvents;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * <p>
 * AbstractDao class to be used for common definitions and behaviour for all DAO implementations.
 * </p>
 */
public abstract class AbstractDao {

	
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractDao.class);
	/**
	 * Set by subclasses through setSessionFactory; it must be set before getSession is called.
	 */
	private SessionFactory sessionFactory;

	public Session getSession() {
		try {
			// getCurrentSession returns the session bound to the current context rather than
			// opening a new one, so callers do not close it.
			return this.sessionFactory.getCurrentSession();
		} catch (DataAccessResourceFailureException e1) {
			// Logs the cause's message, then rethrows the same exception so callers see the
			// original failure.
			LOGGER.error(LogEvents.ERROR.HIBERNATE_ERROR_GET_SESSION, e1.getCause().getMessage());
			throw e1;
		}
	}

	public void setSessionFactory(SessionFactory pSessionFactory) {
		this.sessionFactory = pSessionFactory;		
	}

}
