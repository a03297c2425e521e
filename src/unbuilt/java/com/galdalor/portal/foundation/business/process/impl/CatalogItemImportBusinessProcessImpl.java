/*
 * Imports zipped bundles of catalog items, either into the server catalog under the "[BBHOST]"
 * context or into one portal's catalog. Each bundled item goes through the same choice. If it
 * already exists, the incoming copy gets deletion markers for property definitions and tags it no
 * longer has and is sent as an update. Otherwise it is saved as new. Once every item is handled,
 * the bundle's resources are stored and eight shared caches are cleared. Each import runs in one
 * transaction rolled back on any exception, so an item that fails partway undoes the items saved
 * before it.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.business.process.CatalogItemImportBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.resource.CatalogItemImportNotAllowedException;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.BundledItem;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundle;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundleFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under an explicit bean name, so other beans can inject it by that name.
 */
@Service("catalogItemImportBusinessProcess")
public class CatalogItemImportBusinessProcessImpl implements CatalogItemImportBusinessProcess {

    @Autowired
    private ItemBusinessService<Item> itemBusinessService;

    @Autowired
    private LinkBusinessService linkBusinessService;

    @Autowired
    private ServerCatalogBusinessProcess serverCatalogBusinessProcess;

    @Autowired
    private PortalCatalogBusinessProcess portalCatalogBusinessProcess;

    @Autowired
    private ResourceWriter resourceWriter;

    @Autowired
    @Qualifier("unsecuredItemDao")
    private UnsecuredItemDao unsecuredItemDao;

    @Autowired
    private FilesystemImportBundleFactory filesystemImportBundleFactory;

    /**
     * Fixed when the object is built and never changed; the autowired fields above are filled in
     * by the container afterwards.
     */
    private final List<Cache> cachesToInvalidate;

    @Autowired
    public CatalogItemImportBusinessProcessImpl(@Qualifier("foundationCacheProvider") FoundationCacheProvider foundationCacheProvider) {
        // Each cache is fetched or created once, at construction; Arrays.asList gives a fixed-size
        // list, so the set of caches cleared cannot grow later.
        this.cachesToInvalidate = Arrays.asList(foundationCacheProvider.getOrCreateCache("urlLevelCache"),
                foundationCacheProvider.getOrCreateCache("webCache"),
                foundationCacheProvider.getOrCreateCache("globalModelCache"),
                foundationCacheProvider.getOrCreateCache("gModelCache"),
                foundationCacheProvider.getOrCreateCache("widgetChromeStaticCache"),
                foundationCacheProvider.getOrCreateCache("retrievedWidgetCache"),
                foundationCacheProvider.getOrCreateCache("widgetCache"),
                foundationCacheProvider.getOrCreateCache("serverSideClosureCache"));
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void importPackageToEnterpriseCatalog(final File packageFile, String... portalsToAddTo) throws ImportException,
            InvalidImportBundleException, ItemNotFoundException, CatalogItemImportNotAllowedException {
        // The bundle is read for the server context "[BBHOST]"; failures here throw
        // InvalidImportBundleException before the try block, without ImportException wrapping.
        FilesystemImportBundle originalBundle =
                filesystemImportBundleFactory.createBundleFromZip(packageFile, "[BBHOST]", true);
        try {
            // Items are handled in bundle order, and the first exception stops the loop, so later
            // items are never looked at.
            for (BundledItem bundledItem : originalBundle.getBundledItems()) {
                Item item = bundledItem.getItem();

                // Catalog items imported into Enterprise Catalog can't have children.
                if (item instanceof BaseContainer) {
                    BaseContainer baseContainer = (BaseContainer) item;

                    // Only containers with at least one child are rejected; an empty container, or
                    // any item that is not a BaseContainer, passes.
                    if (!baseContainer.getChildren().isEmpty()) {
                        throw new ImportException("Item imported into Enterprise Catalog cannot have children");
                    }
                }

                // Whatever the bundle says, server-catalog items are stored without an extended
                // item name.
                item.setExtendedItemName(null);
                String itemName = item.getName();
                // An update does not cascade to portals; only new items are added to the listed
                // portals.
                if (unsecuredItemDao.exists("[BBHOST]", itemName)) {
                    Item original = itemBusinessService.getUntransformedItem("[BBHOST]", itemName);
                    // The flag and tag calls must run before the update, because they add deletion
                    // entries to the incoming item's own maps and sets.
                    flagPropertyDefinitionsToBeDeleted(original, item);
                    deleteTags(original, item);

                    serverCatalogBusinessProcess.update(itemName, item);
                } else {
                    // The saved and portal-linked object is a clone of the whole tree; the bundled
                    // item itself is left unchanged for the resource write below.
                    Item clonedItem = item.cloneItemTree();
                    serverCatalogBusinessProcess.save(clonedItem);

                    // Templates and features stay in the server catalog only and are never given
                    // portal instances.
                    if (!isTemplateOrFeature(item.getItemType())){
                        doCatalogItemAdd(clonedItem, portalsToAddTo);
                    }
                }
            }
            // Resources are written only after every item succeeds; a ResourceWriteException
            // becomes an ImportException and rolls back the model changes.
            resourceWriter.storeBundle(originalBundle, true);
            invalidateRelevantCaches();
        } catch (ResourceWriteException e) {
            throw new ImportException("Exception importing resources: " + e.getMessage(), e);
        } catch (ItemNotFoundException e) {
            // A missing item reaches the caller unwrapped, while other model failures are wrapped
            // as ImportException.
            throw e;
        } catch (FoundationException e) {
            throw new ImportException("Exception importing model: " + e.getMessage(), e);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void importPackageToPortalCatalog(final File packageFile, final String portal) throws ImportException,
            InvalidImportBundleException, ItemNotFoundException, CatalogItemImportNotAllowedException {
        FilesystemImportBundle originalBundle =
                filesystemImportBundleFactory.createBundleFromZip(packageFile, portal, false);
        // fails with ItemNotFoundException if the portal doesn't exist
        unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", portal);
        try {
            for (BundledItem bundledItem : originalBundle.getBundledItems()) {
                Item item = bundledItem.getItem();

                ItemType itemType = item.getItemType();
                // This check runs per item, so a template or feature anywhere in the bundle fails
                // the whole import, including items already handled.
                if (isTemplateOrFeature(itemType)) {
                    throw new CatalogItemImportNotAllowedException(itemType + " cannot be imported into Portal Catalog");
                }

                // Every portal item must extend an item that already exists in the server catalog;
                // a blank name or an unknown item fails the import.
                String extendedItemName = item.getExtendedItemName();
                if (StringUtils.isBlank(extendedItemName)) {
                    throw new InvalidImportBundleException("extendedItemName is missing");
                }
                if (!unsecuredItemDao.exists("[BBHOST]", extendedItemName)) {
                    throw new InvalidImportBundleException(extendedItemName + " doesn't exist");
                }

                // The bundle's own context is replaced, so the item is always stored under the
                // target portal.
                item.setContextItemName(portal);
                item.setExtendedItemName(extendedItemName);

                String itemName = item.getName();

                if (unsecuredItemDao.exists(portal, itemName)) {
                    Item original = itemBusinessService.getUntransformedItem(portal, itemName);
                    flagPropertyDefinitionsToBeDeleted(original, item);
                    deleteTags(original, item);

                    portalCatalogBusinessProcess.update(portal, itemName, item);
                } else {
                    // New items are wrapped in a one-item Catalog because the portal catalog
                    // process saves catalogs, not bare items.
                    Catalog catalog = new Catalog();
                    catalog.add(item);
                    portalCatalogBusinessProcess.save(portal, catalog);

                    if (ItemType.PAGE == itemType){
                        // Only new pages get a master-page link; updating an existing page creates
                        // none.
                        linkBusinessService.createMissingMasterPageLink((Page) item);
                    }
                }
            }
            resourceWriter.storeBundle(originalBundle, true);
            invalidateRelevantCaches();
        } catch (ResourceWriteException e) {
            throw new ImportException("Exception importing resources: " + e.getMessage(), e);
        } catch (ItemNotFoundException e) {
            throw e;
        } catch (FoundationException e) {
            throw new ImportException("Exception importing model: " + e.getMessage(), e);
        }
    }

    private boolean isTemplateOrFeature(ItemType itemType){
        return (ItemType.FEATURE == itemType || ItemType.TEMPLATE == itemType);
    }

    /**
     * Adds a portal-level instance that extends the new server item to each portal listed. Portals
     * that already hold an item with that name are skipped, so running it twice adds nothing more,
     * and an empty list adds nothing. Only the name, subtype, context and extended name are
     * copied; other item data is not. Pages are also marked manageable and get their master-page
     * link.
     */
    private void doCatalogItemAdd(Item item, String[] portalsToAddTo)
            throws FoundationException, ResourceWriteException {
        String itemName = item.getName();
        for (String portal : portalsToAddTo){
            if (!unsecuredItemDao.exists(portal, itemName)){
                Item portalInstance = item.createNewInstance();
                portalInstance.setName(itemName);
                portalInstance.setSubType(item.getSubType());
                portalInstance.setContextItemName(portal);
                portalInstance.setExtendedItemName(itemName);

                // Maintain manageable pages.
                if (ItemType.PAGE == item.getItemType()) {
                    portalInstance.setManageable(Boolean.TRUE);
                }

                Catalog catalog = new Catalog();
                catalog.add(portalInstance);
                portalCatalogBusinessProcess.save(portal, catalog);

                if (ItemType.PAGE == item.getItemType()){
                    linkBusinessService.createMissingMasterPageLink((Page)portalInstance);
                }
            }
        }
    }

    /**
     * Marks each property definition the update dropped. For example, original {a, b} and update
     * {a} leave the update holding a and a stub b with only its name set and the deletion flag on.
     * The stubs are merged into the map returned by updated.getPropertyDefinitions(), so they
     * count only if that map belongs to the item.
     */
    private void flagPropertyDefinitionsToBeDeleted(Item original, Item updated) {
        Map<String, PropertyDefinition> originalPropertyMap = original.getPropertyDefinitions();
        Map<String, PropertyDefinition> deltaPropertyMap = updated.getPropertyDefinitions();

        Map<String, PropertyDefinition> deltaDeletionAdditions = new HashMap<String, PropertyDefinition>();

        for (Map.Entry<String, PropertyDefinition> originalPropertyEntry : originalPropertyMap.entrySet()) {
            String originalPropertyName = originalPropertyEntry.getKey();

            if (!deltaPropertyMap.containsKey(originalPropertyName)) {
                PropertyDefinition deltaPropertyDefinition = new PropertyDefinition();
                PropertyDefinition originalPropertyDefinition = originalPropertyEntry.getValue();

                deltaPropertyDefinition.setName(originalPropertyDefinition.getName());
                deltaPropertyDefinition.setMarkedForDeletion(true);
                deltaDeletionAdditions.put(deltaPropertyDefinition.getName(), deltaPropertyDefinition);
            }
        }

        deltaPropertyMap.putAll(deltaDeletionAdditions);
    }

    private void deleteTags(Item original, Item updated) {
        Set<ItemTag> originalItemTags = original.getItemTags();
        Map<String, ItemTag> updatedItemTags = new HashMap<String, ItemTag>();
        for (ItemTag itemTag : updated.getItemTags()) {
            // Tags are matched by name and type together, so a tag whose type changed counts as
            // removed and gets a blacklisted copy.
            updatedItemTags.put(itemTag.getName() + itemTag.getType(), itemTag);
        }

        // tags missing from the update are added back blacklisted so they get removed
        Set<ItemTag> itemTagsToRemove = new HashSet<ItemTag>();
        for (ItemTag itemTag : originalItemTags) {
            if (!updatedItemTags.containsKey(itemTag.getName() + itemTag.getType())) {
                // A copy is blacklisted rather than the original, so the original item's tag set
                // stays as it was.
                ItemTag copy = itemTag.copy();
                copy.setBlacklist(Boolean.TRUE);
                itemTagsToRemove.add(copy);
            }
        }

        updated.getItemTags().addAll(itemTagsToRemove);
    }

    /**
     * Clears every entry in all eight caches, not just the imported items, so any import costs a
     * full reload of them.
     */
    private void invalidateRelevantCaches() {
        for (Cache cache : cachesToInvalidate) {
            cache.clear();
        }
    }

}
