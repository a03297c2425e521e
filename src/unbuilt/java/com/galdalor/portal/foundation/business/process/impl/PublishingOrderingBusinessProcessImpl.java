/*
 * Assigns a publish order number to every reference in an ItemRefs set. Unpublishing removes
 * children before parents, publishing creates parents before children, and master-page items come
 * before or after regular ones as the action requires. Each reference is resolved to its item
 * through the unsecured DAO, then sorted into four maps by master-page status and publish action.
 * The maps are numbered in a fixed sequence using ImportExportHelper ordering, and a final pass
 * numbers whatever is still unnumbered. The input object is changed in place and returned.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.PublishingOrderingBusinessProcess;
import com.galdalor.portal.foundation.business.process.helper.ImportExportHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * PublishingOrderingBusinessProcess implementation for ordering an input ItemRefs object by master
 * pages and regular pages.
 */
@Service("publishingOrderingBusinessProcess")
public class PublishingOrderingBusinessProcessImpl implements PublishingOrderingBusinessProcess {

    private static final StrictLogger LOGGER =
        LoggerFactory.PS.logger(PublishingOrderingBusinessProcessImpl.class);

    /**
     * Reads items without security checks; used to resolve references and to walk link parents.
     */
    private final UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public PublishingOrderingBusinessProcessImpl(
        @Qualifier("unsecuredItemDao") UnsecuredItemDao pUnsecuredItemDao) {
        unsecuredItemDao = pUnsecuredItemDao;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ItemRefs determinePublishOrder(ItemRefs pItemRefs) {

        // Maps are keyed by item name only, so two references sharing a name in one group keep
        // only the later one; the earlier one is numbered in the final pass.
        Map<String, ItemRef> masterPageRefsToPublish = new HashMap<>();
        Map<String, ItemRef> masterPageRefsToUnPublish = new HashMap<>();
        Map<String, ItemRef> regularPageRefsToPublish = new HashMap<>();
        Map<String, ItemRef> regularPageRefsToUnPublish = new HashMap<>();

        // Sort ItemRefs in accordance with a publish/unpublish action
        for (ItemRef itemRef : pItemRefs) {
            Item item = getItemForItemRef(itemRef);
            // Portals skip classification and map placement; they get a number only in the final
            // pass, after all pages and links.
            if (item instanceof Portal) {
                LOGGER.debug("Ordering only supported on items of type Links and Pages");
                continue;
            }
            // Storing the item on the reference lets orderItemRefs read it back without another
            // DAO call.
            itemRef.setItem(item);
            if (isMasterPageItem(item)) {
                addItemRefToMap(masterPageRefsToPublish, masterPageRefsToUnPublish, itemRef);
            } else {
                addItemRefToMap(regularPageRefsToPublish, regularPageRefsToUnPublish, itemRef);
            }
        }

        // Numbering starts at 1, and each orderItemRefs call returns the next free number. For
        // example, an unpublished regular page A, a published master page M, a published regular
        // page R and a portal P become A=1, M=2, R=3, P=4.
        int order = 1;

        // The order in which we construct the subsets is in accordance with the natural order we
        // require for the ItemRefs.

        // Unpublish, children first:
        //  master drawer
        //      master pages
        //          pages
        order = orderItemRefs(regularPageRefsToUnPublish, ImportExportHelper.OrderingMode.CHILDREN_FIRST,
            order);
        order = orderItemRefs(masterPageRefsToUnPublish, ImportExportHelper.OrderingMode.CHILDREN_FIRST,
            order);

        // Publish, parents first:
        // Master drawer
        //      master pages
        //          regular pages
        order = orderItemRefs(masterPageRefsToPublish, ImportExportHelper.OrderingMode.PARENTS_FIRST,
            order);
        order = orderItemRefs(regularPageRefsToPublish, ImportExportHelper.OrderingMode.PARENTS_FIRST,
            order);

        // Assign publish order to anything that has not received it yet
        orderItemRefs(pItemRefs, order);

        return pItemRefs;
    }

    private Item getItemForItemRef(ItemRef itemRef) {
        try {
            // A missing item becomes a FoundationIllegalArgumentException, so one unresolved
            // reference aborts the whole ordering.
            Item item = unsecuredItemDao
                .getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            return item;
        } catch (ItemNotFoundException infe) {
            LOGGER
                .debug("Item from ItemRefs not found: {}, {}", itemRef.getContextItemName(),
                    itemRef.getItemName());
            throw new FoundationIllegalArgumentException(infe);
        }
    }

    private boolean isMasterPageItem(Item item) {
        // Pages are judged by state and links by their ancestry; any other non-portal type is
        // rejected with an exception.
        if (item instanceof Page) {
            return isMasterPage((Page) item);
        } else if (item instanceof Link) {
            return isMasterPageLink((Link) item);
        } else {
            LOGGER.debug("Ordering only supported on items of type Links and Pages");
            throw new FoundationIllegalArgumentException(
                "Ordering only supported on items of type Link");
        }
    }

    private boolean isMasterPageLink(Link link) {
        boolean isMasterPageLink = false;
        // if current link is masterpage_root then we're in the masterpage drawer
        if ("masterpage_root".equals(link.getName())) {
            isMasterPageLink = true;
        } else {

            // A link whose parent name equals its context name sits at the top level and is not in
            // the drawer.
            if (link.getContextItemName().equals(link.getParentItemName())) {
                return isMasterPageLink;
            } else {

                Item parentItem;
                try {

                    parentItem = unsecuredItemDao
                        .getByContextItemNameItemName(link.getContextItemName(), link.getParentItemName());

                    // Walks up to the ancestor whose parent name equals its context name, the
                    // top-level ancestor, then checks whether that ancestor is the drawer root.
                    while (!parentItem.getContextItemName().equals(parentItem.getParentItemName())) {
                        parentItem = unsecuredItemDao
                            .getByContextItemNameItemName(parentItem.getContextItemName(),
                                parentItem.getParentItemName());
                    }

                    if ("masterpage_root".equals(parentItem.getName())) {
                        isMasterPageLink = true;
                    }
                } catch (ItemNotFoundException e) {
                    // A broken parent chain is logged, and the link is treated as a regular one.
                    LOGGER.warn(LogEvents.WARN.BROKEN_CHAIN_TO_PARENT,
                        link.getContextItemName(), link.getParentItemName(), e);
                }
            }
        }
        return isMasterPageLink;
    }

    private boolean isMasterPage(Page page) {
        // Every page not in the INSTANTIATED state counts as a master page, including one with a
        // null state.
        boolean isMasterPage = true;
        if (State.INSTANTIATED == page.getState()) {
            isMasterPage = false;
        }
        return isMasterPage;
    }

    private void addItemRefToMap(Map<String, ItemRef> publishMap,
        Map<String, ItemRef> unpublishMap, ItemRef itemRef) {

        // REPUBLISH_ALL goes into the publish map alongside PUBLISH; any other action type aborts
        // the ordering.
        switch (itemRef.getPublishActionType()) {
            case UNPUBLISH:
                unpublishMap.put(itemRef.getItemName(), itemRef);
                break;
            case PUBLISH:
                publishMap.put(itemRef.getItemName(), itemRef);
                break;
            case REPUBLISH_ALL:
                publishMap.put(itemRef.getItemName(), itemRef);
                break;
            default:
                throw new FoundationIllegalArgumentException(
                    "Unsupported publish action type " + itemRef.getPublishActionType());

        }
    }

    /**
     * Numbers one group: the helper orders the group's items by mode, and each item is numbered
     * from order upward. For example, starting at 3 with two items gives 3 and 4 and returns 5; an
     * empty group returns order unchanged.
     */
    private int orderItemRefs(Map<String, ItemRef> itemRefs, ImportExportHelper.OrderingMode orderingMode,
        int order) {
        List<Item> unorderedItems = new ArrayList<>();
        for (ItemRef itemRef : itemRefs.values()) {
            unorderedItems.add(itemRef.getItem());
        }
        List<Item> orderedItems =
            ImportExportHelper.orderItemsByExtensionAndParentHierarchy(unorderedItems, orderingMode);

        for (Item item : orderedItems) {
            // Looking up by name requires the helper to return items whose names are keys of this
            // map.
            ItemRef itemRef = itemRefs.get(item.getName());
            itemRef.setPublishOrder(order++);
        }
        return order;
    }

    private int orderItemRefs(ItemRefs itemRefs, int order) {
        for (ItemRef itemRef : itemRefs) {
            // References already numbered by a group pass keep their number; only those with a
            // null order receive the next values.
            if (itemRef.getPublishOrder() == null) {
                itemRef.setPublishOrder(order++);
            }
        }
        return order;
    }
}
