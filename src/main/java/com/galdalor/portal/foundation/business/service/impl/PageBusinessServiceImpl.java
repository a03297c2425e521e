package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PageDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Business service handling operations on {@link Page} domains objects.
 */
@Service("pageBusinessService")
public class PageBusinessServiceImpl extends AbstractGenericBusinessService<Page> {

    // Dependencies
    private final PageDao pageDao;

    /**
     * Builds a new page service by injecting required dependencies.
     * 
     * @param itemDao
     *            the item DAO {@link ItemDao}
     * @param portalDao
     *            the portal DAO {@link PortalDao}
     * @param portalFoundationDao
     *            the portal foundation DAO {@link PortalFoundationDao}
     * @param pPageDao
     *            the page DAO {@link PageDao}
     * @param securityHelper
     *            the foundation security helper
     * @param itemHelper
     *            the item helper
     */
    @Autowired
    public PageBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
        @Qualifier("portalDao") PortalDao portalDao, PortalFoundationDao portalFoundationDao,

        PageDao pPageDao, @Qualifier("securityHelper") SecurityHelper securityHelper,
        @Qualifier("itemHelper") ItemHelper itemHelper) {

        // The parent receives the portal DAO, not the page DAO; page lookups go through
        // getDaoInstance instead.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        this.pageDao = pPageDao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getGenericClass() {
        // The parent uses this class object to know which concrete item type it handles.
        return Page.class;
    }

    @Override
    public ItemDao<Page> getDaoInstance() {
        // Raw cast bridges PageDao to ItemDao<Page>; it compiles only as an unchecked conversion,
        // so PageDao must really be an ItemDao.
        return (ItemDao) pageDao;
    }
}
