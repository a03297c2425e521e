package com.galdalor.portal.contentservices.repository.domain.hibernate.validators;

import org.hibernate.SessionFactory;

/**
 * Simple interface to mark validators that will need to use a SessionFactory for uniqueness checks
 * 
 */
public interface SessionFactoryAware {
	/**
	 * Called by the context when creating a new instance of a validator to set the
	 * correct session factory.
	 * 
	 * @param sessionFactory
	 */
	public void setSessionFactory(SessionFactory sessionFactory);
}
