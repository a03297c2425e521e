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
 * Assigns publishOrder numbers so that dependent items are unpublished before their dependencies
 * and published after them.
 */
@Service("publishingOrderingBusinessProcess")
public class PublishingOrderingBusinessProcessImpl implements PublishingOrderingBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingOrderingBusinessProcessImpl.class);

    private final UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public PublishingOrderingBusinessProcessImpl(
            @Qualifier("unsecuredItemDao") final UnsecuredItemDao unsecuredItemDao) {
        this.unsecuredItemDao = unsecuredItemDao;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ItemRefs determinePublishOrder(final ItemRefs itemRefs) {
        final Map<String, ItemRef> masterPageRefsToPublish = new HashMap<String, ItemRef>();
        final Map<String, ItemRef> masterPageRefsToUnPublish = new HashMap<String, ItemRef>();
        final Map<String, ItemRef> regularPageRefsToPublish = new HashMap<String, ItemRef>();
        final Map<String, ItemRef> regularPageRefsToUnPublish = new HashMap<String, ItemRef>();

        // Every ref is looked up first, so one missing item aborts the whole ordering with
        // FoundationIllegalArgumentException.
        for (final ItemRef itemRef : itemRefs) {
            final Item item = getItemForItemRef(itemRef);
            // Portals are skipped here and left without an item, and they only get numbers in the
            // final pass.
            if (item instanceof Portal) {
                LOGGER.debug("Ordering only supported on items of type Links and Pages");
            } else {
                itemRef.setItem(item);
                if (isMasterPageItem(item)) {
                    addItemRefToMap(masterPageRefsToPublish, masterPageRefsToUnPublish, itemRef);

                } else {
                    addItemRefToMap(regularPageRefsToPublish, regularPageRefsToUnPublish, itemRef);
                }
            }
        }

        // The sequence is unpublish regular pages (children first), unpublish master pages
        // (children first), publish master pages (parents first), then publish regular pages
        // (parents first). This way nothing loses its master page before it is removed, and master
        // pages exist before pages that use them are published. Numbers run on from 1 without gaps
        // across the groups.
        int order = 1;

        order = orderItemRefs(regularPageRefsToUnPublish, ImportExportHelper.OrderingMode.CHILDREN_FIRST, order);

        order = orderItemRefs(masterPageRefsToUnPublish, ImportExportHelper.OrderingMode.CHILDREN_FIRST, order);

        order = orderItemRefs(masterPageRefsToPublish, ImportExportHelper.OrderingMode.PARENTS_FIRST, order);

        order = orderItemRefs(regularPageRefsToPublish, ImportExportHelper.OrderingMode.PARENTS_FIRST, order);

        // Refs not placed in any group, such as portals, get the numbers that are left, in
        // iteration order.
        orderItemRefs(itemRefs, order);

        return itemRefs;
    }

    private Item getItemForItemRef(final ItemRef itemRef) {
        try {
            final Item item = unsecuredItemDao
                    .getByContextItemNameItemName(itemRef.getContextItemName(), itemRef.getItemName());
            return item;
        } catch (final ItemNotFoundException infe) {
            LOGGER.debug("Item from ItemRefs not found: {}, {}", itemRef.getContextItemName(), itemRef.getItemName());
            throw new FoundationIllegalArgumentException(infe);
        }
    }

    private boolean isMasterPageItem(final Item item) {
        if (item instanceof Page) {
            return isMasterPage((Page) item);
        } else if (item instanceof Link) {
            return isMasterPageLink((Link) item);
        } else {
            LOGGER.debug("Ordering only supported on items of type Links and Pages");
            // Reached only for items that are neither Page nor Link, since Portals are filtered
            // out by the caller.
            throw new FoundationIllegalArgumentException("Ordering only supported on items of type Link");
        }
    }

    private boolean isMasterPageLink(final Link link) {
        boolean isMasterPageLink = false;
        Item parentItem;

        // A link counts as a master page link if it is masterpage_root itself or its topmost
        // ancestor is. A link whose parent is its context is a top-level link and is never one.
        if ("masterpage_root".equals(link.getName())) {
            isMasterPageLink = true;

        } else if (link.getContextItemName().equals(link.getParentItemName())) {
            /* do nothing */

        } else {
            try {
                parentItem = unsecuredItemDao.getByContextItemNameItemName(link.getContextItemName(),
                        link.getParentItemName());
                while (!parentItem.getContextItemName().equals(parentItem.getParentItemName())) {
                    parentItem = unsecuredItemDao.getByContextItemNameItemName(parentItem.getContextItemName(),
                            parentItem.getParentItemName());
                }
                if ("masterpage_root".equals(parentItem.getName())) {
                    isMasterPageLink = true;
                }

            } catch (final ItemNotFoundException e) {
                LOGGER.warn(LogEvents.WARN.BROKEN_CHAIN_TO_PARENT,
                        link.getContextItemName(),
                        link.getParentItemName(),
                        e);
            }
        }
        return isMasterPageLink;
    }

    private boolean isMasterPage(final Page page) {
        boolean isMasterPage = true;
        // Any Page state other than INSTANTIATED, including null, counts as a master page.
        if (State.INSTANTIATED == page.getState()) {
            isMasterPage = false;
        }
        return isMasterPage;
    }

    private void addItemRefToMap(final Map<String, ItemRef> publishMap, final Map<String,
            ItemRef> unpublishMap, final ItemRef itemRef) {
        switch (itemRef.getPublishActionType()) {
            case UNPUBLISH:
                // Keyed by context item name and item name, so refs with the same name from
                // different contexts are kept apart.
                unpublishMap.put(refKey(itemRef.getContextItemName(), itemRef.getItemName()), itemRef);
                break;
            case PUBLISH:
                publishMap.put(refKey(itemRef.getContextItemName(), itemRef.getItemName()), itemRef);
                break;
            // REPUBLISH_ALL is ordered exactly like PUBLISH.
            case REPUBLISH_ALL:
                publishMap.put(refKey(itemRef.getContextItemName(), itemRef.getItemName()), itemRef);
                break;
            default:
                throw new FoundationIllegalArgumentException("Unsupported publish action type " + itemRef
                        .getPublishActionType());
        }
    }

    private int orderItemRefs(final Map<String, ItemRef> itemRefs, final ImportExportHelper.OrderingMode orderingMode,
                              final int order) {
        final List<Item> unorderedItems = new ArrayList<Item>();

        for (final ItemRef itemRef : itemRefs.values()) {
            unorderedItems.add(itemRef.getItem());
        }

        final List<Item> orderedItems = ImportExportHelper.orderItemsByExtensionAndParentHierarchy(unorderedItems,
                orderingMode);

        int newOrder = order;
        for (final Item item : orderedItems) {
            // The lookup depends on the helper returning the same items, keyed by context and name,
            // that were passed in. An item it drops keeps a null order until the final pass.
            final ItemRef itemRef = itemRefs.get(refKey(item.getContextItemName(), item.getName()));
            itemRef.setPublishOrder(newOrder++);
        }

        // Returns the next unused number. For example, starting at 3 with two refs gives them 3
        // and 4 and returns 5.
        return newOrder;
    }

    private static String refKey(final String contextItemName, final String itemName) {
        return contextItemName + '\u0000' + itemName;
    }

    private int orderItemRefs(final ItemRefs itemRefs, final int order) {
        // Gives the remaining order numbers to refs that have none yet
        int newOrder = order;
        for (final ItemRef itemRef : itemRefs) {
            if (itemRef.getPublishOrder() == null) {
                itemRef.setPublishOrder(newOrder++);
            }
        }

        return newOrder;
    }

}
