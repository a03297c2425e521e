/*
 * Exposes LinkDaoImpl's lookup of a link by URL through the UnsecuredLinkDao interface by
 * delegating to the inherited implementation without changing arguments or result.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.NoUniqueItemFoundException;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredLinkDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The explicit bean name lets callers request this implementation by name instead of by its parent
 * type.
 */
@Repository("unsecuredLinkDao")
public class UnsecuredLinkDaoImpl extends LinkDaoImpl implements UnsecuredLinkDao {

    /**
     * Constructor injection; both dependencies are handed unchanged to the parent.
     */
    @Autowired
    public UnsecuredLinkDaoImpl(DynamicQueryBuilder pDynamicQueryBuilder, SessionFactory sessionFactory) {
        super(pDynamicQueryBuilder, sessionFactory);
    }


    @Override
    public Link getByUrl(String url) throws NoUniqueItemFoundException {
        // A NoUniqueItemFoundException from the parent lookup is passed straight through.
        return super.getByUrl(url);
    }
}
