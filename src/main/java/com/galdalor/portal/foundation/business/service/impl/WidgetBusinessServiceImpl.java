/*
 * Serves Widget items by specialising the generic item service: the constructor hands the shared
 * DAOs and helpers to AbstractGenericBusinessService, and the two protected hooks tell that base
 * class to work with Widget.class and with the widget DAO. The update path is inherited unchanged,
 * and the class-level @Transactional puts the public service methods into Spring-managed
 * transactions.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;
import com.galdalor.portal.foundation.integration.persistence.api.WidgetDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service Layer for handling Widget requests.
 */
@Service("widgetBusinessService")
@Transactional
public class WidgetBusinessServiceImpl extends AbstractGenericBusinessService<Widget> {

    /**
     * Kept separately from the generic itemDao given to the base class, because getDaoInstance
     * hands this DAO out for Widget operations.
     */
    private final WidgetDao widgetDao;

    /**
     * Constructor
     *
     * @param itemDao the itemDao
     * @param portalDao the portalDao
     * @param portalFoundationDao the portalFoundationDao
     * @param widgetDao the widgetDao
     * @param securityHelper the securityHelper
     * @param itemHelper the itemHelper
     */
    @Autowired
    public WidgetBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
                                     @Qualifier("portalDao") PortalDao portalDao,
                                     PortalFoundationDao portalFoundationDao,
                                     WidgetDao widgetDao,
                                     @Qualifier("securityHelper") SecurityHelper securityHelper,
                                     @Qualifier("itemHelper") ItemHelper itemHelper) {

        // The base constructor takes portalDao before itemDao, the reverse of this constructor's
        // parameter order, so keep the arguments in this order.
        super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
        this.widgetDao = widgetDao;
    }

    /**
     * Overrides only to delegate, so updates behave exactly as in the base class.
     */
    @Override
    public Widget updateItem(String pContextItemName, String pItemName, Widget pItem) throws FoundationException {
        return super.updateItem(pContextItemName, pItemName, pItem);
    }

    @Override
    protected Class getGenericClass() {
        // Supplies the entity class requested through the base class hook.
        return Widget.class;
    }

    @Override
    protected ItemDao<Widget> getDaoInstance() {

        // The cast goes through the raw ItemDao type, so the compiler accepts returning the
        // WidgetDao as an ItemDao<Widget>.
        return (ItemDao) widgetDao;
    }


}
