/*
 * Resets an instantiated widget to its default by deleting it, but only under the global model
 * reported by the security helper; otherwise the call does nothing. The widget is read through the
 * unsecured DAO and must be instantiated and extend an item that has a page id; otherwise an
 * AccessDeniedException is thrown. The deletion goes through the widget business service, inside a
 * transaction that rolls back on any exception.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.CustomWidgetBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("customWidgetBusinessService")
public class CustomWidgetBusinessServiceImpl implements CustomWidgetBusinessService {

    private final ItemBusinessService<Widget> widgetBusinessService;
    private final SecurityHelper securityHelper;
    private final UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public CustomWidgetBusinessServiceImpl(@Qualifier("widgetBusinessService")
    final ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            @Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao) {
        this.widgetBusinessService = pWidgetBusinessService;
        this.securityHelper = pSecurityHelper;
        this.unsecuredItemDao = pUnsecuredItemDao;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void resetRegularWidgetToDefault(final String pPortalName, final String pWidgetName)
            throws FoundationException {

        if (securityHelper.isUsingGlobalModel()) {
            Widget regularWidget = (Widget) unsecuredItemDao.getByContextItemNameItemName(pPortalName, pWidgetName);
            // Only an instantiated widget whose extended item exists and has a page id may be
            // reset.
            if (!State.INSTANTIATED.equals(regularWidget.getState()) || regularWidget.getExtendedItem() == null
                    || regularWidget.getExtendedItem().getPageId() == null) {
                throw new AccessDeniedException("The widget reset to default feature cannot be used on this widget");
            }
            // Unlike the container reset there is no check for children: once the check passes,
            // the widget is always deleted.
            widgetBusinessService.deleteItem(pPortalName, pWidgetName);
        }
    }
}
