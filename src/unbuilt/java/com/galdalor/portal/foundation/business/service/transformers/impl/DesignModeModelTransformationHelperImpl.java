/*
 * In design mode, flags the parts of a page that come from the page it extends and sets their
 * security profiles. Outside design mode, as read from the thread-local request context, transform
 * returns the root untouched. A root that is an instantiated Page extending another item has its
 * descendants post-processed against it. Otherwise, if the context carries virtual extension data,
 * the page named there is loaded and given the root's security profile, and the root is processed
 * against that page. Post-processing renames assigned items, flags them isFromMasterPage and
 * chooses their security profile.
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

@Service("designModeModelTransformationHelper")
public class DesignModeModelTransformationHelperImpl implements DesignModeModelTransformationHelper {

    private final PageDao pageDao;

    @Autowired
    public DesignModeModelTransformationHelperImpl(PageDao pPageDao) {
        super();
        this.pageDao = pPageDao;
    }

    /**
     * Post process the Item if needed and copies the ACL from the specified
     * parent page to the items.
     *
     * @param rootItem The root item to be transformed
     * @return the item that is modified in place
     * @throws ItemNotFoundException
     */
    @Override
    public Item transform(Item rootItem) throws ItemNotFoundException {
        Item transformedItem = rootItem;
        if (applyDesignModeTransformation()) {
            transformedItem = transformInternal(rootItem);
        }
        return transformedItem;
    }

    private Item transformInternal(Item rootItem) throws ItemNotFoundException {
        // Only the children are processed here; the root itself is the reference whose name and
        // security profile they take.
        if (isExtendingMasterPage(rootItem)) {
            BaseContainer baseContainer = (BaseContainer) rootItem;
            for (Item childItem : baseContainer.getChildren()) {
                postProcessItemRecursively(childItem, rootItem);
            }
        } else {
            // Otherwise the root may be a virtual extension, and the request context names the
            // context item and page it extends.
            VirtualExtensionData virtualExtensionData = ThreadLocalRequestContext.getContext().getVirtualExtensionData();
            if (virtualExtensionData != null) {
                // The cast requires the DAO to return a Page or null; null fails the instanceof
                // check in isExtendingMasterPage, so processing is skipped.
                Page rootPage = (Page) pageDao.getByContextItemNameItemName(virtualExtensionData.getContextItemName(), virtualExtensionData.getPageName());
                if (isExtendingMasterPage(rootPage)) {
                    // The loaded page takes the root's profile first, because manageable assigned
                    // items copy the reference page's profile during post-processing.
                    rootPage.setSecurityProfile(rootItem.getSecurityProfile());
                    postProcessItemRecursively(rootItem, rootPage);
                }
            }
        }
        return rootItem;
    }

    private boolean isExtendingMasterPage(Item rootItem) {
        // This requires an instantiated Page with either an extended item name containing text or
        // an extended item object.
        return rootItem instanceof Page && State.INSTANTIATED.equals(rootItem.getState()) && (StringUtils.hasText(rootItem.getExtendedItemName()) || rootItem.getExtendedItem() != null);
    }

    private void postProcessItemRecursively(final Item item, final Item rootItem) {
        // ASSIGNED items are renamed, flagged and secured. INSTANTIATED items are only flagged,
        // when their name parses as an extension name and none of their properties carries their
        // own name.
        if (State.ASSIGNED.equals(item.getState())) {
            boolean isManageable = false;
            // An item whose manageable flag is explicitly false is never treated as manageable. A
            // null flag does not block it, and one manageable property is enough; for example,
            // with three properties where only the second is manageable, the loop stops there with
            // true.
            if (!Boolean.FALSE.equals(item.getManageable())) {
                for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
                    if (property.getManageable()) {
                        isManageable = true;
                        break;
                    }
                }
            }

            // The old name is saved as the extended item name before renaming, and the new name is
            // built from that old name plus the reference item's name, so this order must hold.
            item.setExtendedItemName(item.getName());
            item.setName(DesignModeModelTransformationUtils.createItemNameForExtension(item.getName(),
                    rootItem.getName()));
            item.setProperty(new PropertyDefinition("isFromMasterPage", new BooleanPropertyValue(Boolean.TRUE)));

            // Manageable items take the reference item's security profile; all others get
            // SecurityProfile.CONSUMER.
            if (isManageable) {
                item.setSecurityProfile(rootItem.getSecurityProfile());
            } else {
                item.setSecurityProfile(SecurityProfile.CONSUMER);
            }
        } else if (State.INSTANTIATED.equals(item.getState())) {
            VirtualExtensionData virtualExtensionData =
                    DesignModeModelTransformationUtils.parseItemNameOfExtension(item.getContextItemName(), item.getName());

            // A non-null parse result marks the name as an extension name; isSameAsMasterPage then
            // requires that no property definition's item name equals this item's name.
            if (virtualExtensionData != null && isSameAsMasterPage(item)) {
                item.setProperty(new PropertyDefinition("isFromMasterPage", new BooleanPropertyValue(Boolean.TRUE)));
            }
        }

        // Recursion goes into containers whatever their state, so assigned items nested under
        // instantiated ones are still reached.
        if (item instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) item;
            for (Item childItem : baseContainer.getChildren()) {
                postProcessItemRecursively(childItem, rootItem);
            }
        }
    }

    /**
     * Returns the design-mode flag of the current thread's request context.
     */
    private boolean applyDesignModeTransformation() {
        boolean applyDesignModeMetadata = false;

        ThreadLocalRequestContext context = ThreadLocalRequestContext.getContext();
        if (context.isDesignMode()) {
            applyDesignModeMetadata = true;
        }

        return applyDesignModeMetadata;
    }

    private boolean isSameAsMasterPage(final Item item) {
        // Starts as true, so an item with no property definitions counts as the same as the master
        // page.
        boolean sameAsMasterPage = true;
        for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            if (item.getName().equals(propertyDefinition.getItemName())) {
                sameAsMasterPage = false;
                break;
            }
        }
        return sameAsMasterPage;
    }
}
