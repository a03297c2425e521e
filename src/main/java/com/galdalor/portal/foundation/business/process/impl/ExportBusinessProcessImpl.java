/*
 * Builds two kinds of export from the item service. A portal export collects the portal's item
 * graph into a map keyed by item UUID, then copies each item and its non-inherited rights into an
 * ExportBundle, optionally adding groups. A single-item export loads, expands and cleans one item,
 * copies its resources into a bundle directory and zips that directory into bytes. The portal walk
 * is a set of mutually recursive helpers (children, extended items, ancestors, templates) that
 * share the map. Per-entry resolved flags ensure each relation of an entry is expanded at most
 * once.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.ExportBusinessProcess;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.transformers.ItemDeltaCreator;
import com.galdalor.portal.foundation.business.service.transformers.ItemTreeExpander;
import com.galdalor.portal.foundation.business.service.transformers.impl.ItemCleaningVisitor;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.export.ExportResolutionItem;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemExportBundle;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemExportBundleFactory;
import com.galdalor.portal.foundation.integration.resource.impl.ZipUtil;
import com.galdalor.portal.foundation.security.Right;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that takes care of exporting portal contents into a bundle and
 * single items into a zip package.
 */
@Service("exportBusinessProcess")
public class ExportBusinessProcessImpl implements ExportBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ExportBusinessProcessImpl.class);

    /**
     * Source of every item, child list, catalog list and rights lookup used by both exports.
     */
    private final transient ItemBusinessService<Item> itemService;

    private final transient GroupBusinessService groupBusinessService;

    /**
     * Copies an item's resource path into the bundle directory during a package export.
     */
    private final transient ResourceReader resourceReader;

    private final transient FilesystemExportBundleFactory exportBundleFactory;

    /**
     * Together with itemDeltaCreator, used only by exportItemPackage to prepare the item before it
     * is packaged.
     */
    private final ItemTreeExpander itemTreeExpander;

    private final ItemDeltaCreator itemDeltaCreator;

    /**
     * Spring injects collaborators through this constructor; the qualifiers pick the named beans
     * for the item service, resource reader and bundle factory.
     */
    @Autowired
    public ExportBusinessProcessImpl(
            @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemService,
            GroupBusinessService pGroupBusinessService,
            @Qualifier("rootResourceReader") ResourceReader pResourceReader,
            @Qualifier("exportBundleFactory") FilesystemExportBundleFactory filesystemExportBundleFactory,
            ItemTreeExpander itemTreeExpander, ItemDeltaCreator itemDeltaCreator) {
        itemService = pItemService;
        groupBusinessService = pGroupBusinessService;
        resourceReader = pResourceReader;
        exportBundleFactory = filesystemExportBundleFactory;
        this.itemTreeExpander = itemTreeExpander;
        this.itemDeltaCreator = itemDeltaCreator;
    }

    /**
     * Runs read-only, and noRollbackFor = Exception.class keeps a thrown exception from marking
     * the transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ExportBundle exportPortal(String portalName, boolean includeGroups) throws ItemNotFoundException {

        Map<String, ExportResolutionItem> items = createPortalBundle(portalName);
        ExportBundle exportBundle = new ExportBundle();
        // Bundle id and name share one random UUID, so every call yields a distinct bundle
        // identity.
        String uuid = UUID.randomUUID().toString();
        exportBundle.setBundleId(uuid);
        exportBundle.setBundleName(uuid);
        addResolvedItemsToBundle(exportBundle, items);

        if (includeGroups) {
            // Groups are fetched with a fresh Sorter and Filter, and all returned groups are
            // appended to the bundle.
            Groups groups = groupBusinessService.getGroups(new Sorter(), new Filter());
            exportBundle.getGroups().addAll(groups);
        }

        return exportBundle;
    }

    /**
     * Iterates the HashMap values, so bundle item order follows hash order, not discovery order.
     */
    private void addResolvedItemsToBundle(ExportBundle exportBundle, Map<String, ExportResolutionItem> items)
            throws ItemNotFoundException {
        for (ExportResolutionItem exportResolutionItem : items.values()) {
            Item item = exportResolutionItem.getItem();
            exportBundle.addItem(item);

            // Rights lists were already reduced to non-inherited rights in addItem/addTemplate. An
            // item whose three rights are all inherited ends up with an empty list and gets no
            // BundleRight.
            if (exportResolutionItem.getItemRights() != null && !exportResolutionItem.getItemRights().isEmpty()) {

                BundleRight bundleRight = new BundleRight(item.getContextItemName(), item.getName(), item
                        .getItemType().toString(), exportResolutionItem.getItemRights());

                exportBundle.getBundleRights().add(bundleRight);

            }
        }
    }

    /**
     * The item is prepared by expandTree, cleanProperties and ItemCleaningVisitor, in that order,
     * before the bundle is built from it.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public byte[] exportItemPackage(String contextItemName, String itemName) throws ItemNotFoundException,
            FoundationDataException {

        try {
            Item item = itemService.getUntransformedItem(contextItemName, itemName);
            itemTreeExpander.expandTree(item);
            itemDeltaCreator.cleanProperties(item);
            item.visit(new ItemCleaningVisitor());

            FilesystemExportBundle exportBundle = exportBundleFactory.createBundleForItem(item);
            File exportBundleLocation = exportBundle.getExportBundleLocation();

            // Resources must be in the bundle directory before zipping, or the archive would lack
            // them.
            resourceReader.copy(exportBundle.getItemResourcePath(), exportBundleLocation);
            byte[] bytes = ZipUtil.zipDirectoryContent(exportBundleLocation);
            // Zipped bytes are already in memory, so the directory is removed before returning.
            exportBundleLocation.delete();

            return bytes;
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.IO_ERROR_DURING_EXPORT, e);
            throw new FoundationRuntimeException("Problem creating export directory", e);
        }
    }

    /**
     * The portal root is loaded in the "[BBHOST]" context with extensions and templates enabled.
     * The portal's assigned catalog items are then merged into the same map.
     */
    private Map<String, ExportResolutionItem> createPortalBundle(String portalName) throws ItemNotFoundException {
        LOGGER.debug("Exporting portal: {}", portalName);
        Map<String, ExportResolutionItem> items = createBundle("[BBHOST]", portalName, true, true);
        addPortalCatalog(portalName, items);

        return items;
    }

    /**
     * Starts a fresh map, adds the root item and its template, then its chain of extended items,
     * then its whole subtree.
     */
    private Map<String, ExportResolutionItem> createBundle(String contextName, String itemName, boolean addExtensions,
            boolean addTemplates) throws ItemNotFoundException {
        LOGGER.debug("Exporting item {}, in context {}", itemName, contextName);
        Map<String, ExportResolutionItem> items = new HashMap<String, ExportResolutionItem>();

        Item item = itemService.getUntransformedItem(contextName, itemName);

        ExportResolutionItem exportItem = addItem(item, items, addTemplates);

        addExtendedItems(exportItem, items);
        addChildren(exportItem, items, addExtensions, addTemplates);

        return items;
    }

    /**
     * Add the extended items of a given item.
     *
     * @param extendingExportItem
     * @param items
     * @throws ItemNotFoundException
     */
    private void addExtendedItems(ExportResolutionItem extendingExportItem, Map<String, ExportResolutionItem> items)
            throws ItemNotFoundException {
        Item extendingItem = extendingExportItem.getItem();
        LOGGER.trace("Enter get extended item for extendingItem: {}", extendingItem.getName());
        // Check if it was already resolved
        if (extendingExportItem.isExtendedItemResolved()) {
            return;
        }
        // Flag is set before recursing, so re-entering this item through an extends or parent path
        // returns immediately instead of looping.
        extendingExportItem.setExtendedItemResolved();

        if (extendingItem.getExtendedItem() != null) {
            LOGGER.debug("Adding extended exportResolutionItems of extendingItem: {}", extendingItem.getName());

            // Extended items always get their templates, whatever the caller's addTemplates flag
            // was.
            ExportResolutionItem exportItem = addItem(extendingItem.getExtendedItem(), items, true /* addTemplate */);

            // Recursive call to add even more extended items.
            addExtendedItems(exportItem, items);

            // For each extended item add also all its ancestors and children
            addAncestors(exportItem, items);
            // Extended items also pull in their ancestors and full subtree, with extensions and
            // templates always on.
            addChildren(exportItem, items, true /* addExtensions */, true /* addTemplates */);
        }
    }

    /**
     * Add all children of an item.
     *
     * @param parentExportItem
     * @param exportResolutionItems
     * @param addExtensions
     * @param addTemplates
     * @throws ItemNotFoundException
     */
    private void addChildren(ExportResolutionItem parentExportItem,
            Map<String, ExportResolutionItem> exportResolutionItems,
            boolean addExtensions,
            boolean addTemplates)
            throws ItemNotFoundException {
        // Check if it was already resolved
        if (parentExportItem.isChildrenResolved()) {
            return;
        }
        // Set before the container check, so non-containers are also marked resolved and never
        // revisited.
        parentExportItem.setChildrenResolved();

        Item parentItem = parentExportItem.getItem();

        // Only containers can have children
        if (!(parentItem instanceof BaseContainer)) {
            return;
        }

        // A portal is its own context, so its children are queried with its own name. Any other
        // container uses its contextItemName.
        String contextItemName = parentItem instanceof Portal ? parentItem.getName() : parentItem.getContextItemName();

        List<? extends Item> children =
                itemService.getUntransformedGlobalModelChildren(contextItemName, parentItem.getName());

        LOGGER.debug("Adding {} children of parentItem {}", children.size(), parentItem.getName());

        for (Item child : children) {
            // Add the child
            ExportResolutionItem childExportItem = addItem(child, exportResolutionItems, addTemplates);

            // Add the extended items of child
            if (addExtensions) {
                // When addExtensions is false, children's extended items are skipped, but
                // templates still follow addTemplates.
                addExtendedItems(childExportItem, exportResolutionItems);
            }

            // Recursive call with the current child as parent
            addChildren(childExportItem, exportResolutionItems, addExtensions, addTemplates);
        }
    }

    /**
     * Walks up the parent chain one level per call. It stops at a null parent name or at
     * "[BBHOST]", which is never added as an ancestor. Each parent gets its template, its extended
     * items and its own ancestors, but not its children.
     */
    private void addAncestors(ExportResolutionItem childExportItem, Map<String, ExportResolutionItem> items)
            throws ItemNotFoundException {
        Item childItem = childExportItem.getItem();
        LOGGER.trace("Enter add ancestors of item {}", childItem.getName());
        // Check if it was already resolved
        if (childExportItem.isParentsResolved()) {
            return;
        }
        childExportItem.setParentsResolved();

        if (childItem.getParentItemName() != null && !"[BBHOST]".equals(childItem.getParentItemName())) {
            LOGGER.debug("Adding ancestors of item {}", childExportItem.getItem().getName());
            String contextItemName;
            // Parents of a Page are looked up in the "[BBHOST]" context. Any other type is looked
            // up in its own context.
            if (childItem instanceof Page) {
                contextItemName = "[BBHOST]";
            } else {
                contextItemName = childItem.getContextItemName();
            }

            Item parent = itemService.getUntransformedItem(contextItemName, childItem.getParentItemName());

            ExportResolutionItem parentExportItem = addItem(parent, items, true /* addTemplate */);
            addExtendedItems(parentExportItem, items);
            addAncestors(parentExportItem, items);
        }
    }

    /**
     * Add all items that have the state ASSIGNED in a given portal context.
     *
     * @param contextName
     * @param items
     */
    private void addPortalCatalog(String contextName, Map<String, ExportResolutionItem> items)
            throws ItemNotFoundException {
        LOGGER.trace("Enter addPortalCatalog");

        // Catalog items are those in state ASSIGNED within the portal's context. Each gets its
        // template and extended items, but not children or ancestors.
        List<Item> portalCatalogItems = itemService.getUntransformedItemsWithSpecificState(contextName, State.ASSIGNED);

        LOGGER.debug("{} portal catalog exportResolutionItems to export", portalCatalogItems.size());

        for (Item portalCatalogItem : portalCatalogItems) {
            ExportResolutionItem exportItem = addItem(portalCatalogItem, items, true /* addTemplate */);
            addExtendedItems(exportItem, items);
        }
    }

    /**
     * Deduplicates by UUID. A second call for the same item returns the existing entry unchanged,
     * so its addTemplate flag has no effect then.
     */
    private ExportResolutionItem addItem(Item item, Map<String, ExportResolutionItem> exportResolutionItems,
            boolean addTemplate) throws ItemNotFoundException {
        LOGGER.trace("Enter add item {}", item.getName());
        if (exportResolutionItems.containsKey(item.getUuid())) {
            return exportResolutionItems.get(item.getUuid());
        }
        LOGGER.debug("Adding item {} with contextItemName {}", item.getName(), item.getContextItemName());

        // Stores the extended item's name on the item itself, so the exported item carries the
        // reference by name.
        if (item.getExtendedItem() != null) {
            item.setExtendedItemName(item.getExtendedItem().getName());
        }

        // Rights are looked up by context and name, then filtered to non-inherited ones before
        // being stored with the entry.
        List<Right<? extends Sid>> itemRights = itemService.getRightsForItem(item.getContextItemName(), item.getName());

        ExportResolutionItem exportItem = new ExportResolutionItem(item, filterItemRights(itemRights));

        // Registered before template handling, so the item's entry exists even if template
        // resolution throws.
        exportResolutionItems.put(item.getUuid(), exportItem);

        if (addTemplate && item.getTemplate() != null) {
            addTemplate(item.getTemplate(), exportResolutionItems);
        }
        return exportItem;
    }

    /**
     * Templates are leaf entries. The children and extended flags are set here so later walks
     * never expand them as containers, and the parents flag is set below.
     */
    private ExportResolutionItem addTemplate(Template template,
            Map<String, ExportResolutionItem> exportResolutionItems) throws ItemNotFoundException {
        LOGGER.trace("Enter add template {}", template.getName());
        if (exportResolutionItems.containsKey(template.getUuid())) {
            return exportResolutionItems.get(template.getUuid());
        }
        LOGGER.debug("Adding template {}", template.getName());

        List<Right<? extends Sid>> itemRights =
                itemService.getRightsForItem(template.getContextItemName(), template.getName());

        ExportResolutionItem exportItem = new ExportResolutionItem(template, filterItemRights(itemRights));
        exportItem.setChildrenResolved();
        exportItem.setExtendedItemResolved();

        if (template.getExtendedItem() != null) {
            // Follows the template's extends chain recursively, treating each extended item as a
            // Template. Each chain member gets its own entry, inserted before this template's
            // entry.
            addTemplate((Template) template.getExtendedItem(), exportResolutionItems);
        }

        exportItem.setParentsResolved();

        exportResolutionItems.put(template.getUuid(), exportItem);

        return exportItem;
    }

    /**
     * Returns a new list holding only rights whose getInherited() is false. Three rights with one
     * inherited yield two, and an empty input yields an empty list.
     */
    private List<Right<? extends Sid>> filterItemRights(List<Right<? extends Sid>> itemRights) {
        List<Right<? extends Sid>> newItemRights = new ArrayList<Right<? extends Sid>>();

        for (Right<? extends Sid> right : itemRights) {
            if (!right.getInherited()) {
                newItemRights.add(right);
            }
        }

        return newItemRights;
    }

}
