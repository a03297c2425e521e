package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.events.impl.items.UpdateItemEvent;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Item utilities business process.
 *
 * @param <T> the type parameter
 */
@Service("itemUtilsBusinessProcess")
public class ItemUtilsBusinessProcessImpl<T extends Item> implements ItemUtilsBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemUtilsBusinessProcessImpl.class);

    private final PortalBusinessService portalBusinessService;
    private final ItemBusinessService<Page> pageBusinessService;
    private final ItemBusinessService<Container> containerBusinessService;
    private final ItemBusinessService<Widget> widgetBusinessService;
    private final LinkBusinessService linkBusinessService;
    private final ItemBusinessService<ContentType> contentTypeBusinessService;
    private final ItemHelper itemHelper;
    private final ItemDao itemDao;
    private final ItemBusinessService<Item> genericItemBusinessService;
    private final EventDispatcher eventDispatcher;
    private final SecurityHelper securityHelper;

    /**
     * Construct a new instance.
     *
     * @param pPortalBusinessService      Portal business service
     * @param pPageBusinessService        Page business service
     * @param pContainerBusinessService   Container business service
     * @param pWidgetBusinessService      Widget business service
     * @param pLinkBusinessService        Link business service
     * @param pContentTypeBusinessService ContentType business service
     * @param pItemBusinessService        generic ItemBusinessService
     * @param pItemHelper                 ItemHelper
     * @param pItemDao                    ItemDao
     * @param pEventDispatcher            EventDispatcher
     * @param pSecurityHelper             SecurityHelper
     */
    @Autowired
    public ItemUtilsBusinessProcessImpl(
            @Qualifier("portalBusinessService") PortalBusinessService pPortalBusinessService,
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("containerBusinessService") ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("linkBusinessService") LinkBusinessService pLinkBusinessService,
            @Qualifier("contentTypeBusinessService") ItemBusinessService<ContentType> pContentTypeBusinessService,
            @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemBusinessService,
            @Qualifier("itemHelper") ItemHelper<Item> pItemHelper, @Qualifier("itemDao") ItemDao pItemDao,
            EventDispatcher pEventDispatcher, @Qualifier("securityHelper") SecurityHelper pSecurityHelper) {

        portalBusinessService = pPortalBusinessService;
        pageBusinessService = pPageBusinessService;
        containerBusinessService = pContainerBusinessService;
        widgetBusinessService = pWidgetBusinessService;
        linkBusinessService = pLinkBusinessService;
        contentTypeBusinessService = pContentTypeBusinessService;
        genericItemBusinessService = pItemBusinessService;
        itemHelper = pItemHelper;
        itemDao = pItemDao;
        eventDispatcher = pEventDispatcher;
        securityHelper = pSecurityHelper;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<T> getItemsForItemType(String pItemType, String pPortalUId, Integer pDepth, Filter pFilter,
            Sorter pSorter) throws ItemNotFoundException {
        // This is a raw type because the service is chosen at run time. The unchecked result is
        // returned as List<T>.
        ItemBusinessService itemBusinessService;
        List<T> items = null;

        // Check parameters
        if (!StringUtils.hasText(pItemType)) {
            LOGGER.debug("The ItemType parameter cannot be null or invalid");
            throw new FoundationIllegalArgumentException("The ItemType parameter cannot be null or invalid");
        }
        if (!StringUtils.hasText(pPortalUId)) {
            LOGGER.debug("The PortalUId parameter cannot be null or invalid");
            throw new FoundationIllegalArgumentException("The pPortalUId parameter cannot be null or invalid");
        }

        // If Portal get all Portals, else get Items From the Uuid
        if (ItemType.PORTAL.getItemTypeName().equalsIgnoreCase(pItemType)) {

            // Portals are not scoped to a portal, so pPortalUId and pDepth are ignored on this
            // branch. Only the sorter and filter are applied.
            items = (List<T>) (List<?>) portalBusinessService.getPortals(pSorter, pFilter);

        } else {

            // Any name that ItemType.fromString does not recognise is rejected here. A recognised
            // type still has to be one of page, container, widget, link or content type, or the
            // lookup below throws.
            if (ItemType.fromString(pItemType) != null) {

                // Choose which service to use based on object type
                itemBusinessService = assignBusinessServiceAsPerItemType(pItemType);
                // Retrieve Items
                items = itemBusinessService.getItems(pPortalUId, pSorter, pFilter, pDepth);

            } else {
                LOGGER.debug("Undefined object type for Portalfoundation: Object {}", pItemType);
                throw new FoundationIllegalArgumentException("Unknown pItemType " + pItemType);
            }

        }

        return items;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Page extendPage(Page pPage) throws FoundationException {
        String contextItemName = pPage.getContextItemName();

        // Retrieve the master page (the page we're extending).
        Page extendedItem = pageBusinessService.getItem(contextItemName, pPage.getExtendedItemName(), true);

        // Start recursive extension of the children
        extendPageChildren(extendedItem, pPage);

        // Retrieve the page again to return it with the extended children
        return pageBusinessService.getItem(contextItemName, pPage.getName(), Boolean.TRUE);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Container extendContainer(Container container) throws FoundationException {
        // The master container is found through ItemExtension, which takes the context and item
        // name from the extending container.
        Container extendedContainer = getExtendedContainer(container);
        // start recursive extension of children
        extendItemChildren(extendedContainer, container);

        // Retrieve the container again to return it with the extended children
        return containerBusinessService.getItem(container.getContextItemName(), container.getName(), Boolean.TRUE);

    }

    /* Helper methods: */

    /**
     * Returns the container we're extending.
     *
     * @param container the extending container
     * @return  {@link Container}
     * @throws  ItemNotFoundException if the extended container is not found.
     */
    private Container getExtendedContainer(Container container) throws ItemNotFoundException {
        // If the master is missing, ItemNotFoundException propagates and nothing is created.
        ItemExtension extension = new ItemExtension(container);

        // retrieve the container we're extending
        return containerBusinessService.getItem(extension.getContextName(), extension.getItemName(), Boolean.TRUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void switchFromNormalPageToExtendingMasterPage(Page pPage) throws FoundationException {

        // Find page children
        List<Item> pageChildren = itemDao.getChildren(pPage.getName(), pPage.getContextItemName());
        // Find the manageable area of the page
        Container manageableArea = null;
        List<Item> regularChildren = new ArrayList<>();

        // Loop through all the children, filling the manageableArea and regularChildren variables
        for (Item childItem : pageChildren) {
            // Checks if the child is a manageable area
            if (childItem instanceof Container && ((Container) childItem).isManageableArea()) {
                // Only the first manageable area is kept. Any later manageable areas are neither
                // moved nor added to regularChildren, so they stay where they are.
                if (manageableArea == null) { // Keep track of the first manageable area
                    manageableArea = (Container) childItem;
                }
            } else {
                // This is not a manageable area, so add to List
                regularChildren.add(childItem);
            }
        }

        // Loop through children and update them to add them to the manageable area
        for (Item item : regularChildren) {
            // updating child.
            Item itemDelta = item.newInstanceWithCacheMetaData();
            // The delta carries only the name and the new parent, so the update moves the child
            // without touching its other fields.
            itemDelta.setName(item.getName());
            // This assumes the page has a manageable area. If it has none but has regular
            // children, manageableArea is still null here and the call throws.
            itemDelta.setParentItemName(manageableArea.getName());

            // Also set parent of original item for event construction
            item.setParentItemName(manageableArea.getName());

            // Use an update event so we keep the original uuid of the child
            UpdateItemEvent event = new UpdateItemEvent(item.getContextItemName(), item.getName(), itemDelta, item,
                securityHelper.getCurrentUser().getUsername());
            // Dispatching the event rather than calling the service directly keeps the child's
            // uuid, as the comment above notes. The original item is passed as the previous state.
            eventDispatcher.dispatchEvent(event);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void switchFromExtendingMasterPageToNormalPage(Page pPage) throws FoundationException {
        // Find page children
        List<Item> pageChildren = getChildren(pPage, 2);

        // List with manageable areas.
        List<Container> manageableAreas = new ArrayList<>();
        // List with items to delete
        List<Item> deleteChildren = new ArrayList<>();

        // Depth 2 loads the manageable areas together with their children, so
        // container.getChildren() below returns the items that have to be moved up.
        for (Item childItem : pageChildren) {
            // Checks if the child is a manageable area
            if (childItem instanceof Container && ((Container) childItem).isManageableArea()) {
                manageableAreas.add((Container) childItem);
            } else {
                deleteChildren.add(childItem);
            }
        }

        // Move all the children up and delete the containers.
        for (Container container : manageableAreas) {
            // updating child.
            for (Item childItem : container.getChildren()) {
                // Each child is moved by the service for its own type. The move is only a
                // parent-name change in a delta, so the child is not recreated.
                ItemBusinessService itemBusinessService = assignBusinessServiceAsPerItemType(childItem.getType());

                // Copy properties to delta and update child.
                Item itemDelta = childItem.newInstanceWithCacheMetaData();
                itemDelta.setName(childItem.getName());
                itemDelta.setParentItemName(pPage.getName());
                itemBusinessService.updateItem(childItem.getContextItemName(), childItem.getName(), itemDelta);
            }

            // Delete the container.
            containerBusinessService.deleteItem(container.getContextItemName(), container.getName());
        }
        // Delete remaining items.
        genericItemBusinessService.deleteItems(pPage.getContextItemName(), deleteChildren);

    }

    /**
     * {@inheritDoc}
     *
     * The method will switch from one master page to another.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void switchBetweenMasterPages(List pOriginalPageChildren, Page pUpdatedPage) throws FoundationException {

        // Find updated page children
        List<Item> updatedPageChildren = getChildren(pUpdatedPage, 1);

        // List with items to delete
        List<Item> deleteChildren = new ArrayList<>();
        // List with containers to delete
        List<Container> originalManageableAreas = new ArrayList<>();

        // Loop through original children and separate the manageable areas from the other items
        for (Object childItem : pOriginalPageChildren) {
            // Checks if the child is a manageable area
            if (childItem instanceof Container && ((Container) childItem).isManageableArea()) {
                // Delete containers as they will be removed
                originalManageableAreas.add((Container) childItem);
            } else {
                // Every child that is not a manageable area is cast to Item. The raw list must
                // therefore contain only Item instances, or this throws ClassCastException.
                deleteChildren.add((Item) childItem);
            }
        }

        // manageable areas of the updated page that are not in the original page
        List<Container> updatedManageableAreas = new ArrayList<>();

        // collecting manageable areas of the updated page that are not among the original ones
        for (Object childItem : updatedPageChildren) {
            // Checks if the child is a manageable area
            if (childItem instanceof Container && ((Container) childItem).isManageableArea()) {
                Container container = (Container) childItem;
                // Encountered a container (manageable area) that has to be checked

                boolean manageableAreaFound = false;
                // Areas are matched by name and context together. An updated area that is already
                // in the original page is never used as a target.
                for (Container originalManageableArea : originalManageableAreas) {
                    if (originalManageableArea.getName().equals(container.getName())
                            && originalManageableArea.getContextItemName().equals(container.getContextItemName())) {
                        // Found manageable area that is in this list
                        manageableAreaFound = true;
                        break;
                    }
                }
                if (!manageableAreaFound) {
                    // The container is not in the original page, so add to updated manageable areas (to move items to)
                    updatedManageableAreas.add(container);
                }
            }
        }

        // updating child.
        int cnt = 1;
        // cnt pairs the original areas with the new areas in order. For example, with 3 original
        // and 2 new areas, area 1 goes to new 1, area 2 to new 2, and area 3 to new 2 (the last
        // one). An original area is deleted even when no new area exists, and its children go with
        // it.
        for (Container container : originalManageableAreas) {
            // Check if there are any new manageable areas to move items to
            if (!updatedManageableAreas.isEmpty()) {
                // move containing child to "new" container
                for (Item childItem : container.getChildren()) {
                    Container updatedManageableArea;
                    ItemBusinessService itemBusinessService = assignBusinessServiceAsPerItemType((childItem.getType()));

                    // Copy properties to delta and update child.
                    Item itemDelta = childItem.newInstanceWithCacheMetaData();
                    itemDelta.setName(childItem.getName());
                    // After the new areas run out, the last new area takes the children of all
                    // remaining original areas.
                    if (cnt > updatedManageableAreas.size()) {
                        updatedManageableArea = updatedManageableAreas.get(updatedManageableAreas.size() - 1);
                    } else {
                        updatedManageableArea = updatedManageableAreas.get(cnt - 1);
                    }
                    itemDelta.setParentItemName(updatedManageableArea.getName());
                    itemBusinessService.updateItem(childItem.getContextItemName(), childItem.getName(), itemDelta);
                }
            }
            // Delete the container.
            containerBusinessService.deleteItem(container.getContextItemName(), container.getName());
            cnt++;
        }

        // The non-area children of the original page are deleted in the updated page's context.
        genericItemBusinessService.deleteItems(pUpdatedPage.getContextItemName(), deleteChildren);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Item> getChildren(BaseContainer pBaseContainer, int pDepth) throws ItemNotFoundException {
        // Create filter to filter parent.
        Filter filter = new Filter();
        // The filter matches only on the parent's name. The context is fixed by the getItems call,
        // so a same-named parent in another context is not matched.
        filter.addFilterDefinition(new FieldFilterDefinition<String>("parentItemName",
            FilterDefinition.ComparisonParameter.EQUALS, pBaseContainer.getName()));

        // Find page children
        return genericItemBusinessService.getItems(pBaseContainer.getContextItemName(), new Sorter(), filter, pDepth);
    }

    /* private methods: */

    /**
     * 1. Loop through children 2. If the (recursively found) children have the right property, extend them. 3. everything else, skip.
     *
     * @param pExtendedItem page we're extending
     * @param pPage         extending page
     * @throws FoundationException if we encounter a problem.
     */
    private void extendPageChildren(BaseContainer pExtendedItem, Page pPage) throws FoundationException {

        // iterate over children
        for (Item childItem : pExtendedItem.getChildren()) {
            // test with the autoExtend property!
            BasePropertyValue propertyValue = childItem.getProperty("autoExtend");
            // only if autoExtend property is filled in the master page it will be inherited automatically.
            if (propertyValue != null) {
                // start extension
                Item extensionItem = childItem.newInstanceWithCacheMetaData();

                // The new name is the lower-cased type, an underscore and a random UUID, for
                // example "widget_" + uuid. This keeps the name unique among repeated extensions
                // of the same master.
                extensionItem.setName(childItem.getType().toLowerCase() + "_" + UUID.randomUUID().toString());

                // This links the copy back to the master child it was extended from.
                extensionItem.setExtendedItemName(childItem.getName());

                // set parentItemName to the page that we're creating.
                extensionItem.setParentItemName(pPage.getName());

                ItemBusinessService itemBusinessService = assignBusinessServiceAsPerItemType(childItem.getType());

                // Saving it with for example widgetBusinessService.createItem will persist the widget
                itemBusinessService.createItem(childItem.getContextItemName(), extensionItem);
            }

            // determine if the child is a container. If it is, do the same thing again.
            if (childItem instanceof BaseContainer) {
                // Recursion happens whether or not this child was copied. Nested autoExtend
                // children are still parented directly to the page, not to a copied container.
                extendPageChildren((BaseContainer) childItem, pPage);
            }
        }
    }

    /**
     * Loops recursively through the children and extends each of them.
     *
     * @param pExtendedItem container we're extending
     * @param pItem         extending container
     * @throws FoundationException if we encounter a problem.
     */
    private void extendItemChildren(BaseContainer pExtendedItem, Item pItem) throws FoundationException {

        // iterate over children
        for (Item childItem : pExtendedItem.getChildren()) {
            // Start extension
            Item extensionItem = childItem.newInstanceWithCacheMetaData();

            // Set name of new item with a generated ID.
            if ("[BBHOST]".equals(childItem.getContextItemName())
                    && !"[BBHOST]".equals(pItem.getContextItemName())) {
                // Children from [BBHOST] extended into another context are named after the child itself
                extensionItem.setName(childItem.getName() + "_" + UUID.randomUUID().toString());

                // Set the name of the extended item
                extensionItem.setExtendedItemName(childItem.getName());

            } else {
                // Using ItemType_UUID naming.
                extensionItem.setName(childItem.getType().toLowerCase() + "_" + UUID.randomUUID().toString());

                // Set the name of the extended item
                extensionItem.setExtendedItemName(childItem.getName());
            }

            // set parentItemName to the container that we're creating.
            extensionItem.setParentItemName(pItem.getName());

            // Create child in the context of the extending item
            ItemBusinessService itemBusinessService = assignBusinessServiceAsPerItemType(childItem.getType());
            // Saving it will persist the child
            itemBusinessService.createItem(pItem.getContextItemName(), extensionItem);

            // determine if the child is a container. If it is, do the same thing again.
            if (childItem instanceof BaseContainer) {
                // The nested children are parented to the new copy, so the extending container
                // mirrors the master's tree.
                extendItemChildren((BaseContainer) childItem, extensionItem);
            }
        }
    }

    /**
     * Get the correct Business service based on itemtype
     *
     * @param pItemType String
     * @return the correct business service based on item type
     */
    private ItemBusinessService assignBusinessServiceAsPerItemType(String pItemType) {
        ItemBusinessService businessServiceToReturn;

        // fromString can return null for an unknown name. Switching on null throws
        // NullPointerException before the default branch is reached.
        switch (ItemType.fromString(pItemType)) {
            case PAGE:
                businessServiceToReturn = pageBusinessService;
                break;
            case CONTAINER:
                businessServiceToReturn = containerBusinessService;
                break;
            case WIDGET:
                businessServiceToReturn = widgetBusinessService;
                break;
            case LINK:
                businessServiceToReturn = linkBusinessService;
                break;
            case CONTENTTYPE:
                businessServiceToReturn = contentTypeBusinessService;
                break;
            default:
                // Not a Page, Container, Widget, Link or ContentType. Return
                // error
                LOGGER.debug("Undefined object type for Portalfoundation: Object {}", pItemType);
                // The message names getItemsForItemType, but this method is also used by the
                // extend and switch operations.
                throw new FoundationIllegalArgumentException("Invalid pItemType " + pItemType
                    + ", this itemType is not supported as a parameter for getItemsForItemType()");
        }
        return businessServiceToReturn;

    }
}
