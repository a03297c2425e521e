/*
 * Routes item-tree duplication to a per-type replicator: the constructor builds a fixed map from
 * ItemType to the widget, container, page, link and content-type replicators, while master pages
 * are picked out separately by isMasterPage before that map is consulted. The four-argument
 * duplicateItem can first delete the target's existing children and then calls the three-argument
 * form, which looks up the replicator and hands it source, target and includeSource unchanged.
 * Both run in a required transaction that rolls back on any exception. Once Spring initialises the
 * bean it publishes itself in the static instance field, which LinkTreeReplicatorProcess uses to
 * duplicate the page a link refers to.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.manager.versioning.WarnLogEvents;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("delegatingTreeReplicatorVisitor")
public class DelegatingTreeReplicatorProcess implements ItemTreeReplicatorProcess<Item>,
        InitializingBean {

    private static final StrictLogger LOG = LoggerFactory.PM
            .logger(DelegatingTreeReplicatorProcess.class);

    /**
     * Set in afterPropertiesSet; gives other components static access to this bean.
     */
    public static DelegatingTreeReplicatorProcess instance = null;

    @Autowired
    private ItemBusinessService<Item> itemBusinessService;

    @Autowired
    private ItemUtilsBusinessProcess<? extends Item> itemUtilsBusinessProcess;

    /**
     * Read-only after construction and holding five entries; an item type without an entry has no
     * replicator, and getReplicator rejects it.
     */
    private final Map<ItemType, ItemTreeReplicatorProcess<? extends Item>> replicators;
    /**
     * Kept outside the map because master pages are chosen by Page.isMasterPage() rather than by
     * item type, and that check is made before the map lookup.
     */
    private final ItemTreeReplicatorProcess<Page> masterPageReplicator;

    @Autowired
    public DelegatingTreeReplicatorProcess(WidgetTreeReplicatorProcess widgetTreeReplicatorProcess,
            ContainerTreeReplicatorProcess containerTreeReplicatorProcess,
            PageTreeReplicatorProcess pageTreeReplicatorProcess,
            MasterPageTreeReplicatorProcess masterPageTreeReplicatorProcess,
            LinkTreeReplicatorProcess linkTreeReplicatorProcess,
            ContentTypeTreeReplicatorProcess contentTypeTreeReplicatorProcess) {

        Map<ItemType, ItemTreeReplicatorProcess<? extends Item>> tempMap =
                new HashMap<ItemType, ItemTreeReplicatorProcess<? extends Item>>();
        tempMap.put(ItemType.WIDGET, widgetTreeReplicatorProcess);
        tempMap.put(ItemType.CONTAINER, containerTreeReplicatorProcess);
        tempMap.put(ItemType.PAGE, pageTreeReplicatorProcess);
        tempMap.put(ItemType.LINK, linkTreeReplicatorProcess);
        tempMap.put(ItemType.CONTENTTYPE, contentTypeTreeReplicatorProcess);

        replicators = Collections.unmodifiableMap(tempMap);
        masterPageReplicator = masterPageTreeReplicatorProcess;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Until this runs the static instance is null, so code that reaches it, such as link
        // duplication, works only after this bean is fully initialised.
        DelegatingTreeReplicatorProcess.instance = this;
    }

    /**
     * Duplicates the source item into the target. The deleteFirst boolean indicates if the existing children of the
     * target must be deleted first.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Item duplicateItem(Item source, BaseContainer target, Boolean includeSource,
            Boolean deleteFirst) throws FoundationException {

        // Delete the children of the target if requested
        if (deleteFirst) {
            // The target's context item name serves as the portal name for the delete. Deletion
            // comes before duplication and shares its transaction, so a failure while duplicating
            // also rolls back the removed children.
            deleteTargetChildren(target.getContextItemName(), target);
        }

        // Duplicate the item
        return duplicateItem(source, target, includeSource);
    }

    private ItemTreeReplicatorProcess getReplicator(Item source) {
        ItemTreeReplicatorProcess itemTreeReplicatorProcess = getReplicatorProcessForItem(source);
        // A null lookup means the type has no replicator: a warning is logged and
        // UnsupportedOperationException is thrown, so callers never receive a null replicator.
        if (itemTreeReplicatorProcess == null) {
            LOG.warn(WarnLogEvents.ITEM_TYPE_NOT_IMPLEMENTED, source.getItemType());
            throw new UnsupportedOperationException(
                    "The item type doesn't support replication: " + source.getItemType());
        }
        return itemTreeReplicatorProcess;
    }

    private ItemTreeReplicatorProcess<? extends Item> getReplicatorProcessForItem(Item source) {
        // Checked before the map lookup, so a master page goes to MasterPageTreeReplicatorProcess
        // whatever its item type maps to; any other Page is looked up by type like every other
        // item.
        if(source instanceof Page && ((Page) source).isMasterPage()){
            return masterPageReplicator;
        }
        return replicators.get(source.getItemType());
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Item duplicateItem(Item source, BaseContainer target, Boolean includeSource)
            throws FoundationException {
        return getReplicator(source).duplicateItem(source, target, includeSource);
    }

    private void deleteTargetChildren(String pPortalName, BaseContainer target)
            throws ItemNotFoundException, ItemLockedException, ItemCannotBeDeletedException {
        // Children are fetched with a depth argument of 1; deleteItems is called only for a
        // non-empty list, so a target without children leads to no delete call.
        List<Item> childrenToBeDeleted = itemUtilsBusinessProcess.getChildren(target, 1);
        if (childrenToBeDeleted.size() > 0) {
            itemBusinessService.deleteItems(pPortalName, childrenToBeDeleted);
        }
    }
}
