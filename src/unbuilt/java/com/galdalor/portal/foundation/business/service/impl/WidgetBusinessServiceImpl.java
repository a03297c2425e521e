/*
 * Ties the generic item service to Widget, using WidgetDao as its DAO; all create, read, update
 * and delete logic comes from AbstractGenericBusinessService. The class-level @Transactional makes
 * every public method of this bean run in a transaction.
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

@Service("widgetBusinessService")
@Transactional
public class WidgetBusinessServiceImpl extends AbstractGenericBusinessService<Widget> {

	private final WidgetDao widgetDao;

	@Autowired
	public WidgetBusinessServiceImpl(@Qualifier("itemDao") ItemDao<Item> itemDao,
			@Qualifier("portalDao") PortalDao portalDao, PortalFoundationDao portalFoundationDao,
			WidgetDao pWidgetDao, @Qualifier("securityHelper") SecurityHelper securityHelper,
			@Qualifier("itemHelper") ItemHelper itemHelper) {
		// The widget DAO is kept here and returned by getDaoInstance, so the base class uses it
		// for widget data.
		super(portalDao, itemDao, portalFoundationDao, securityHelper, itemHelper);
		this.widgetDao = pWidgetDao;
	}

	@Override
	public Widget updateItem(String pContextItemName, String pItemName, Widget pItem) throws FoundationException {
		// Only delegates to the base class; the override brings the call under this class's
		// transactional setting.
		return super.updateItem(pContextItemName, pItemName, pItem);
	}

	@Override
	protected Class getGenericClass() {
		return Widget.class;
	}

	@Override
	protected ItemDao<Widget> getDaoInstance() {
		return this.widgetDao;
	}
}
