/*
 * Reads the single PortalFoundation record, identified by the fixed name '[BBHOST]'. The session
 * factory named 'sessionFactory' is injected into AbstractDao through the setter, and get()
 * depends on it being set. The query result is cached in 'queryByNaturalIdCache', the same region
 * PortalDaoImpl clears after renaming or deleting a context.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.model.PortalFoundation;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("portalFoundationDao")
public class PortalFoundationDaoImpl extends AbstractDao implements PortalFoundationDao {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalFoundationDaoImpl.class);

    @Autowired
    @Qualifier("sessionFactory")
    public void setHibernateSessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    @Override
    public PortalFoundation get() {
        String jpqlString = "select pf from PortalFoundation pf where pf.name = :name";
        Query query = getSession().createQuery(jpqlString)
                .setParameter("name", "[BBHOST]")
                .setCacheRegion("queryByNaturalIdCache");
        LOGGER.debug("Get Portal Foundation: {}", query.toString());
        query.setCacheable(true);
        return (PortalFoundation) query.uniqueResult();
    }

}
