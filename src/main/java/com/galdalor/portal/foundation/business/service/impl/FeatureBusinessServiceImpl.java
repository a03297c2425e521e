/*
 * Plugs the Feature entity into the generic business service. The constructor hands the shared
 * DAOs and helpers to the base class. It keeps the DAO qualified as "featureDao", which
 * getDaoInstance returns as the type-specific store.
 */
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

@Service("featureBusinessService")
public class FeatureBusinessServiceImpl extends
        AbstractGenericBusinessService<Feature> {

    /**
     * The Feature-specific store behind getDaoInstance.
     */
    private final FeatureDao featureDao;

    @Autowired
    public FeatureBusinessServiceImpl(
            @Qualifier("itemDao") ItemDao<Item> itemDao,
            @Qualifier("portalDao") PortalDao portalDao,
            PortalFoundationDao portalFoundationDao,
            @Qualifier("featureDao") FeatureDao featureDao,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            @Qualifier("itemHelper") ItemHelper itemHelper) {
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);

        this.featureDao = featureDao;
    }

    @Override
    protected Class getGenericClass() {
        return Feature.class;
    }

    /**
     * FeatureDao is returned through a raw ItemDao cast so that it satisfies the generic
     * ItemDao<Feature> return type.
     */
    @Override
    protected ItemDao<Feature> getDaoInstance() {
        return (ItemDao) featureDao;
    }
}
