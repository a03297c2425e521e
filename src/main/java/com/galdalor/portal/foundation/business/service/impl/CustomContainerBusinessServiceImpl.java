/*
 * Resets an instantiated container to its default, but only when the security helper reports the
 * global model; otherwise the call does nothing. The container is loaded through the unsecured DAO
 * and must be instantiated and extend an item that has a page id. It is then either deleted, when
 * it has no children, or stripped of its own preferences through the container business service,
 * so that its children stay. The whole reset runs in one transaction that rolls back on any
 * exception.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.CustomContainerBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("customContainerBusinessService")
public class CustomContainerBusinessServiceImpl implements CustomContainerBusinessService {

    private final ItemBusinessService<Container> containerBusinessService;
    private final SecurityHelper securityHelper;
    private final UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public CustomContainerBusinessServiceImpl(@Qualifier("containerBusinessService")
    final ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            @Qualifier("unsecuredItemDao") final UnsecuredItemDao pUnsecuredItemDao) {
        this.containerBusinessService = pContainerBusinessService;
        this.securityHelper = pSecurityHelper;
        this.unsecuredItemDao = pUnsecuredItemDao;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void resetRegularContainerToDefault(final String pPortalName, final String pContainerName)
            throws FoundationException {

        if (securityHelper.isUsingGlobalModel()) {
            Container regularContainer = (Container) unsecuredItemDao.getByContextItemNameItemName(pPortalName,
                    pContainerName);
            // A container that is not instantiated, has no extended item, or whose extended item
            // has no page id, is refused with an AccessDeniedException instead of being reset.
            if (!State.INSTANTIATED.equals(regularContainer.getState()) || regularContainer.getExtendedItem() == null
                    || regularContainer.getExtendedItem().getPageId() == null) {
                throw new AccessDeniedException(
                        "The container reset to default feature cannot be used on this container");
            }
            List<? extends Item> children = unsecuredItemDao.getChildrenForGlobalModel(regularContainer.getName(),
                    regularContainer.getContextItemName());
            // Children are looked up in the global model by the container's name and context. With
            // no children, the container is deleted through the container business service.
            if (children.isEmpty()) {
                containerBusinessService.deleteItem(pPortalName, pContainerName);
            } else {
                // The update carries only the name and one property per existing preference, each
                // marked for deletion, so updateItem removes those preferences while the container
                // and its children remain. For example, preferences "title" and "color" become two
                // deletion markers with those names.
                Container updateContainer = new Container();
                updateContainer.setName(regularContainer.getName());
                for (PropertyDefinition propertyDefinition : regularContainer.getPreferences()) {
                    PropertyDefinition updatedPropertyDefinition = new PropertyDefinition(propertyDefinition.getName());
                    updatedPropertyDefinition.setMarkedForDeletion(Boolean.TRUE);
                    updateContainer.setProperty(updatedPropertyDefinition);
                }
                containerBusinessService.updateItem(pPortalName, updateContainer.getName(), updateContainer);
            }
        }
    }
}
