/*
 * Connects Container items to the generic business service. The constructor passes the shared DAOs
 * and helpers to the base class and keeps the container DAO for itself. The two overrides report
 * Container as the handled type and expose that DAO.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.persistence.api.ContainerDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Business service for {@link Container} items.
 * 
 */
@Service("containerBusinessService")
public class ContainerBusinessServiceImpl extends AbstractGenericBusinessService<Container> {

    private final ContainerDao containerDao;

    @Autowired
    public ContainerBusinessServiceImpl(@Qualifier("portalDao") final PortalDao portalDao,
        @Qualifier("itemDao") final ItemDao<Item> itemDao, final PortalFoundationDao portalFoundationDao,
        @Qualifier("securityHelper") final SecurityHelper securityHelper, final ContainerDao pContainerDao,
        @Qualifier("itemHelper") final ItemHelper itemHelper) {
        // The portal, item and foundation DAOs and the security and item helpers go to the base
        // class; only the container DAO is stored in this class.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        containerDao = pContainerDao;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Class getGenericClass() {
        // Generic type arguments are erased at run time, so the concrete item class has to be
        // returned explicitly.
        return Container.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContainerDao getDaoInstance() {
        // Returns the DAO injected at construction, typed as ContainerDao through a covariant
        // return.
        return containerDao;
    }
}
