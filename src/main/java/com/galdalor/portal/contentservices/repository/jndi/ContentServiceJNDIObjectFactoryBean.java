/*
 * Extends Spring's JNDI lookup so that a found DataSource is proved usable by opening and closing
 * one connection before it is returned. If no connection can be had, the lookup fails with a
 * NameNotFoundException carrying the original error as its cause. Objects that are not a
 * DataSource pass through unchanged.
 */
package com.galdalor.portal.contentservices.repository.jndi;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.jndi.JndiObjectFactoryBean;

public class ContentServiceJNDIObjectFactoryBean extends JndiObjectFactoryBean {

	private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ContentServiceJNDIObjectFactoryBean.class);

	@Override
	protected Object lookup() throws NamingException {
		LOGGER.debug("Looking up the JNDI object {}.", getJndiName());
		Object jndiObject = super.lookup();
		//Check for JNDI Datasource
		if (jndiObject instanceof DataSource) {
			Connection connection = null;
			DataSource dataSource = (DataSource) jndiObject;
			try {
				LOGGER.debug("Checking the datasource");
				// The connection is only a probe; it is never used, and the finally block closes
				// it.
				connection = dataSource.getConnection();
			} catch (Exception e) {
				LOGGER.warn(LogEvents.WARN.JNDI_LOOKUP_WARNING, new Object[]{getJndiName(), e});
				// NameNotFoundException has no constructor that takes a cause, so initCause
				// attaches it.
				NameNotFoundException nameNotFoundException = new NameNotFoundException();
				nameNotFoundException.initCause(e);
				throw nameNotFoundException;
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException e) {
					// A failure to close is only logged, so a reachable data source is still
					// returned.
					LOGGER.error(LogEvents.ERROR.DB_CONNECTION_CLOSING_ERROR, e);
				}
			}
		}
		LOGGER.info("Lookup successful for jndi-{}; returning the jndi object.", getJndiName());
		return jndiObject;
	}
}
