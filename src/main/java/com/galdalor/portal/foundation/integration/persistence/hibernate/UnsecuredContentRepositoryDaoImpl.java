/*
 * Exposes two of ContentRepositoryDaoImpl's content repository lookups, one by context item name
 * and item name and one by context item name and state, through the UnsecuredContentRepositoryDao
 * interface. Each override forwards its arguments to the inherited implementation and returns its
 * result unchanged.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredContentRepositoryDao;
import com.galdalor.portal.foundation.integration.persistence.hibernate.hql.DynamicQueryBuilder;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered under this explicit bean name so injection points can pick it by name; as a subclass
 * it is also assignable to ContentRepositoryDaoImpl.
 */
@Repository("unsecuredContentRepositoryDao")
public class UnsecuredContentRepositoryDaoImpl extends ContentRepositoryDaoImpl implements UnsecuredContentRepositoryDao {

    /**
     * Spring injects both collaborators here, and they go straight to the parent constructor.
     */
    @Autowired
    public UnsecuredContentRepositoryDaoImpl(DynamicQueryBuilder pDynamicQueryBuilder, SessionFactory sessionFactory) {
        super(pDynamicQueryBuilder, sessionFactory);
    }

    /** {@inheritDoc} */
    @Override
    public ContentRepository getByContextItemNameItemName(String contextItemName, String itemName) throws ItemNotFoundException {
        // Any ItemNotFoundException raised by the parent lookup propagates to the caller as is.
        return super.getByContextItemNameItemName(contextItemName, itemName);
    }

    @Override
    public List<ContentRepository> getByContextItemNameAndState(String contextItemName, State state) {
        return super.getByContextItemNameAndState(contextItemName, state);
    }

}
