/*
 * When the thread-local request context is in design mode, marks the items of a page tree that
 * come from a master page which the page extends. The tree is changed in place and the same root
 * is returned. If the root is itself an instantiated Page that extends another item, its children
 * are walked. Otherwise, virtual extension data in the request context names a page to load
 * through pageDao. If that page extends a master page, it takes the root's security profile and
 * the walk starts at the root. The walk renames assigned items, flags them with isFromMasterPage
 * and sets their security profile.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.foundation.business.service.transformers.DesignModeModelTransformationHelper;
import com.galdalor.portal.foundation.business.utils.DesignModeModelTransformationUtils;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BooleanPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;
import com.galdalor.portal.foundation.integration.persistence.api.PageDao;
import com.galdalor.portal.foundation.security.SecurityProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A stateless component which performs tree transformations for design mode clients.
 * <p/>
 * <p/>
 * Transformations are distinguished by the following requirements for design mode clients:
 * <br><i>1. `Extending` a (master page's) item in design mode</i> - after this, the item (the actual (registered &
 * instantiated) item extending (master page's) are identified as being part of the same tree.
 * </p>
 */
@Service("designModeModelTransformationHelper")
public class DesignModeModelTransformationHelperImpl implements DesignModeModelTransformationHelper {

    private final PageDao pageDao;

    @Autowired
    public DesignModeModelTransformationHelperImpl(PageDao pPageDao) {
        pageDao = pPageDao;
    }

    @Override
    public Item transform(Item rootItem) throws ItemNotFoundException {

        Item transformedItem = rootItem;

        // Outside design mode the item is returned as it was given.
        if (applyDesignModeTransformation()) {
            transformedItem = transformInternal(rootItem);
        }

        return transformedItem;
    }

    private Item transformInternal(Item rootItem) throws ItemNotFoundException {

        if (isExtendingMasterPage(rootItem)) {

            // if Page is being extended, it's safe to cast it to a BaseContainer
            BaseContainer baseContainer = (BaseContainer) rootItem;
            for (Item childItem : baseContainer.getChildren()) {
                postProcessItemRecursively(childItem, rootItem);
            }
        } else {

            VirtualExtensionData virtualExtensionData = ThreadLocalRequestContext.getContext()
                    .getVirtualExtensionData();

            // if we have virtual extension data present, this means the current Page was requested.
            if (virtualExtensionData != null) {

                // let's check if the Page was also extended
                Page rootPage = pageDao.getByContextItemNameItemName(virtualExtensionData.getContextItemName(),
                        virtualExtensionData.getPageName());

                // instanceof is false for null, so a null lookup result skips this branch.
                if (isExtendingMasterPage(rootPage)) {

                    // Set before the walk, because the walk copies rootPage's profile onto
                    // manageable assigned items.
                    rootPage.setSecurityProfile(rootItem.getSecurityProfile());
                    // Unlike the first branch, the walk starts at rootItem itself, so the
                    // requested item is processed too.
                    postProcessItemRecursively(rootItem, rootPage);
                }
            }
        }
        return rootItem;
    }

    private boolean isExtendingMasterPage(Item rootItem) {
        // For example, an INSTANTIATED Page with extendedItemName "master" gives true, while a
        // Page in state ASSIGNED, or any non-Page item, gives false.
        return (rootItem instanceof Page && State.INSTANTIATED.equals(rootItem.getState()) && (
                StringUtils.hasText(rootItem.getExtendedItemName()) || rootItem.getExtendedItem() != null));
    }

    private void postProcessItemRecursively(Item item, Item rootItem) {
        if (State.ASSIGNED.equals(item.getState())) {

            boolean isManageable = false;
            // A null manageable flag is not Boolean.FALSE, so properties are still checked. Only
            // an explicit false skips the check and yields CONSUMER.
            if (!Boolean.FALSE.equals(item.getManageable())) {
                for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
                    if (property.getManageable()) {
                        isManageable = true;
                        break;
                    }
                }
            }

            // Must run before the rename so the original name is kept as the extended name.
            item.setExtendedItemName(item.getName());
            item.setName(DesignModeModelTransformationUtils.createItemNameForExtension(item.getName(),
                    rootItem.getName()));
            item.setProperty(new PropertyDefinition("isFromMasterPage", new BooleanPropertyValue(Boolean.TRUE)));
            // The item gets the root's profile if at least one property is manageable; otherwise
            // it gets CONSUMER.
            if (isManageable) {
                item.setSecurityProfile(rootItem.getSecurityProfile());
            } else {
                // Item does not have any manageable properties. This is not
                // a manageable item.
                item.setSecurityProfile(SecurityProfile.CONSUMER);
            }
        } else if (State.INSTANTIATED.equals(item.getState())) {

            // A non-null result means the item's name parses as an extension name.
            VirtualExtensionData virtualExtensionData = DesignModeModelTransformationUtils.parseItemNameOfExtension(
                    item.getContextItemName(), item.getName());
            if (virtualExtensionData != null) {
                // These items keep their name and security profile and only get the flag.
                if (isSameAsMasterPage(item)) {
                    item.setProperty(new PropertyDefinition("isFromMasterPage", new BooleanPropertyValue(Boolean.TRUE)));
                }
            }
        }

        // Recursion runs for every container whatever its state and passes the same rootItem down.
        if (item instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) item;
            for (Item childItem : baseContainer.getChildren()) {
                postProcessItemRecursively(childItem, rootItem);
            }
        }
    }

    private boolean applyDesignModeTransformation() {
        return ThreadLocalRequestContext.getContext().isDesignMode();
    }

    private boolean isSameAsMasterPage(Item item) {

        boolean sameAsMasterPage = true;

        for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            // The item counts as unchanged from the master page only when none of its property
            // definitions reports this item's own name. For item "x", properties all carrying
            // itemName "master" give true, while one with itemName "x" gives false. An empty map
            // gives true.
            if (item.getName().equals(propertyDefinition.getItemName())) {
                sameAsMasterPage = false;
                break;
            }
        }

        return sameAsMasterPage;
    }
}
