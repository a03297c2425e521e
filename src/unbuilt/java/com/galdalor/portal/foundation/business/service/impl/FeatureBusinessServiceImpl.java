package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.integration.persistence.api.FeatureDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * {@link FeatureBusinessServiceImpl} implementation to get the instance of the {@link Feature} objects.
 */
@Service(value = "featureBusinessService")
public class FeatureBusinessServiceImpl extends
AbstractGenericBusinessService<Feature> {

    /** The Feature DAO. */
    private final FeatureDao featureDao;

    /**
     * Constructor for dependency injection.
     * @param pItemDao
     *     - the itemDao for interaction with foundationdb
     * @param pPortalDao
     *            The Portal DAO
     * @param pPortalFoundationDao
     *            The Portal Foundation DAO
     * @param pFeatureDao
     *            The Feature DAO
     */
    @Autowired
    public FeatureBusinessServiceImpl(
            @Qualifier("itemDao") ItemDao<Item> pItemDao,
            @Qualifier("portalDao") PortalDao pPortalDao,
            PortalFoundationDao pPortalFoundationDao,
            @Qualifier("featureDao") FeatureDao pFeatureDao,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
            @Qualifier("itemHelper") ItemHelper pItemHelper) {
        // The base class gets the shared DAOs; the feature DAO is kept only here, for
        // getDaoInstance.
        super(pPortalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, pItemHelper);
        featureDao = pFeatureDao;
    }

    @Override
    protected Class getGenericClass() {
        // Must match the type parameter Feature for the base class's type-based operations.
        return Feature.class;
    }

    @Override
    protected ItemDao<Feature> getDaoInstance() {
        // Unlike the item DAO passed to super, this DAO is typed for Feature and backs the base
        // class's data access.
        return featureDao;
    }
}
