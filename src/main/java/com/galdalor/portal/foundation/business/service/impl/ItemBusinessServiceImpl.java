/*
 * Binds the generic business service to the Item type. The constructor passes the injected DAOs
 * and helpers to the superclass, getGenericClass reports Item.class, and getDaoInstance hands back
 * the item DAO that the superclass holds.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Description: <class>ItemBusinessServiceImpl</class> business service for {@link Item}s
 * 
 * 
 * 
 */
@Service("itemBusinessService")
public class ItemBusinessServiceImpl extends AbstractGenericBusinessService<Item> {

    /**
     * @param itemDao
     *            Item Dao
     * @param portalDao
     *            Portal Dao
     * @param portalFoundationDao
     *            PortalFoundation Dao
     * @param securityHelper
     *            Security Helper
     * @param itemHelper
     *            Item Helper
     */
    @Autowired
    public ItemBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
            @Qualifier("portalDao") PortalDao portalDao, PortalFoundationDao portalFoundationDao,
            @Qualifier("securityHelper")
            SecurityHelper securityHelper, @Qualifier("itemHelper") ItemHelper itemHelper) {
        // The superclass takes portalDao before itemDao, unlike this constructor's parameter
        // order, so take care when adding or reordering arguments.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.impl.AbstractGenericBusinessService#getGenericClass()
     */
    @Override
    protected Class getGenericClass() {
        // The superclass uses this value for its generic type.
        return Item.class;
    }

    /*
     * (non-Javadoc)
     * @see com.galdalor.portal.foundation.business.service.impl.AbstractGenericBusinessService#getDaoInstance()
     */
    @Override
    protected ItemDao<Item> getDaoInstance() {
        // This class keeps no DAO field of its own; the instance comes from the superclass, which
        // received it at construction.
        return super.getItemDao();
    }

}
