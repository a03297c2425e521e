/*
 * Spring bean "pageBusinessService" that adapts the generic business service to Page items. The
 * constructor hands the shared DAOs and helpers to the superclass and keeps the PageDao. The two
 * overrides supply the Page class and that DAO to the generic code.
 */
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

@Service(value = "pageBusinessService")
public class PageBusinessServiceImpl extends AbstractGenericBusinessService<Page> {

    private final PageDao pageDao;

    @Autowired
    public PageBusinessServiceImpl(
            @Qualifier("itemDao") ItemDao<Item> itemDao,
            @Qualifier("portalDao") PortalDao portalDao,
            PortalFoundationDao portalFoundationDao,
            PageDao pPageDao,
            @Qualifier("securityHelper") SecurityHelper securityHelper,
            @Qualifier("itemHelper") ItemHelper itemHelper) {
        // The superclass takes portalDao before itemDao, so the order differs from this
        // constructor's parameter order.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        this.pageDao = pPageDao;
    }

    @Override
    protected Class getGenericClass() {
        return Page.class;
    }

    /**
     * The injected PageDao is the DAO the generic service uses for Page items.
     */
    @Override
    public ItemDao<Page> getDaoInstance() {
        return pageDao;
    }
}
