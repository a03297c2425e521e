package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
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
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.resource.CatalogItemImportNotAllowedException;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.BundledItem;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundle;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundleFactory;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.io.File;
import java.util.ArrayList;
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
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of CatalogItemImportBusinessProcess.
 * 
 * 
 */
@Service("catalogItemImportBusinessProcess")
public class CatalogItemImportBusinessProcessImpl implements CatalogItemImportBusinessProcess {

    /** See {@link BackbaseCacheManager}. */
    private final List<Cache> cachesToInvalidate;

    /** See {@link ItemBusinessService}. */
    @Autowired
    private ItemBusinessService<Item> itemBusinessService;

    /** See {@link LinkBusinessService}. */
    @Autowired
    private LinkBusinessService linkBusinessService;

    /** See {@link ServerCatalogBusinessProcess}. */
    @Autowired
    private ServerCatalogBusinessProcess serverCatalogBusinessProcess;

    /** See {@link PortalCatalogBusinessProcess}. */
    @Autowired
    private PortalCatalogBusinessProcess portalCatalogBusinessProcess;

    /** See {@link ResourceWriter}. */
    @Autowired
    private ResourceWriter resourceWriter;

    /** See {@link UnsecuredItemDao}. */
    @Autowired
    @Qualifier("unsecuredItemDao")
    private UnsecuredItemDao unsecuredItemDao;

    /** See {@link FilesystemImportBundleFactory}. */
    @Autowired
    private FilesystemImportBundleFactory filesystemImportBundleFactory;

    /**
     * Constructor for CatalogItemImportBusinessProcessImpl.
     *
     * @param backbaseCacheManager a {@link BackbaseCacheManager} object.
     */
    @Autowired
    public CatalogItemImportBusinessProcessImpl(
        @Qualifier("backbaseCacheManager") final BackbaseCacheManager backbaseCacheManager) {
        // These caches are cleared in full after every successful import, so removing one here
        // leaves stale data after imports.
        this.cachesToInvalidate = Arrays.asList(backbaseCacheManager.getCache("urlLevelCache"),
            backbaseCacheManager.getCache("webCache"), backbaseCacheManager.getCache("globalModelCache"),
            backbaseCacheManager.getCache("gModelCache"), backbaseCacheManager.getCache("widgetChromeStaticCache"),
            backbaseCacheManager.getCache("retrievedWidgetCache"), backbaseCacheManager.getCache("widgetCache"),
            backbaseCacheManager.getCache("serverSideClosureCache"), backbaseCacheManager.getCache("resourceCache"));
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void importPackageToEnterpriseCatalog(final File packageFile, final String... portalsToAddTo)
        throws ImportException, InvalidImportBundleException, ItemNotFoundException {

        // read in the original file
        FilesystemImportBundle originalBundle = this.filesystemImportBundleFactory
            .createBundleFromZip(packageFile, "[BBHOST]", true);

        // ItemNotFoundException is a FoundationException, so it is caught and rethrown first to
        // keep its type; every other FoundationException is wrapped in ImportException.
        try {
            // import the new packaged model
            for (BundledItem bundledItem : originalBundle.getBundledItems()) {
                Item item = bundledItem.getItem();
                ItemType itemType = item.getItemType();

                // Enterprise catalog entries must be single items; a container with children
                // aborts the whole import and the transaction rolls back.
                if (item instanceof BaseContainer) {
                    BaseContainer baseContainer = (BaseContainer) item;
                    if (!baseContainer.getChildren().isEmpty()) {
                        throw new ImportException("Item imported into Enterprise Catalog cannot have children");                        
                    }
                }

                //don't want to save an extendedItemName in the Enterprise Catalog
                item.setExtendedItemName(null);
                // The name is the key in both the enterprise catalog and each target portal.
                String itemName = item.getName();

                //does this item exist in the Enterprise Catalog?
                if (this.unsecuredItemDao.exists("[BBHOST]", itemName)) {
                    //grab the un-transformed original
                    Item original = this.itemBusinessService.getUntransformedItem("[BBHOST]", itemName);

                    //update with the new model
                    flagPropertyDefinitionsToBeDeleted(original, item);
                    // Property definitions and tags missing from the new model are added to it
                    // with deletion or blacklist markers, so the update removes them instead of
                    // leaving them.
                    deleteTags(original, item);
                    this.serverCatalogBusinessProcess.update(itemName, item);
                    // Templates and features stay only in the enterprise catalog and are never
                    // added to portals.
                    if (!isTemplateOrFeature(itemType)) {
                        // A clone is passed to the portal add, so setting up portal instances does
                        // not change the item just used for the update.
                        Item clonedItem = item.cloneItemTree();
                        doCatalogItemAdd(clonedItem, portalsToAddTo);
                    }
                } else {
                    // The clone is saved and the same clone is later used for the portal
                    // instances.
                    Item clonedItem = item.cloneItemTree();
                    this.serverCatalogBusinessProcess.save(clonedItem);
                    if (!isTemplateOrFeature(itemType)) {
                        doCatalogItemAdd(clonedItem, portalsToAddTo);
                    }
                }

                // grant the manager role rights on this item
                addRightsToItem("[BBHOST]", itemName);
            }

            // store the resources
            this.resourceWriter.storeBundle(originalBundle, true);

            // invalidate caches
            invalidateRelevantCaches();
        } catch (ResourceWriteException e) {
            // Resources are stored only after every item is saved, so a write failure here also
            // rolls back the model changes.
            throw new ImportException("Exception importing resources: " + e.getMessage(), e);
        } catch (ItemNotFoundException e) {
            throw e;
        } catch (FoundationException e) {
            throw new ImportException("Exception importing model: " + e.getMessage(), e);
        }
    }

    /**
     * Set the rights for an item.
     * 
     * @param portal The context in which the item lives
     * @param itemName The name of the item the rights are being added to.
     * @throws FoundationException If something goes wrong.
     */
    private void addRightsToItem(final String portal, final String itemName) throws FoundationException {
        // A single right is granted: the manager role gets the consumer profile on the item.
        List<Right<? extends Sid>> rights = new ArrayList<Right<? extends Sid>>(1);
        rights.add(
            new ItemRight(itemName, new GrantedAuthoritySid(Role.MANAGER.asRoleName()), SecurityProfile.CONSUMER,
            		Boolean.valueOf(false)));
        this.itemBusinessService.updateRightsForItem(portal, itemName, rights);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void importPackageToPortalCatalog(final File packageFile, final String portal) throws ImportException,
        InvalidImportBundleException, ItemNotFoundException, CatalogItemImportNotAllowedException {

        // read in the original file
        FilesystemImportBundle originalBundle = this.filesystemImportBundleFactory.createBundleFromZip(packageFile,
            portal, false);

        // does the portal exist?
        this.unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", portal);

        // Same exception mapping as the enterprise import: item-not-found stays as is, other
        // foundation errors are wrapped.
        try {
            // import the new packaged model
            for (BundledItem bundledItem : originalBundle.getBundledItems()) {
                Item item = bundledItem.getItem();
                ItemType itemType = item.getItemType();

                // Templates and features belong only in the enterprise catalog; one in the bundle
                // rejects the whole import.
                if (isTemplateOrFeature(itemType)) {
                    throw new CatalogItemImportNotAllowedException(itemType + " cannot be imported into Portal Catalog");
                }

                // Every portal catalog item must extend an existing enterprise catalog item; a
                // blank or unknown name rejects the bundle.
                String extendedItemName = item.getExtendedItemName();
                if (StringUtils.isBlank(extendedItemName)) {
                    throw new InvalidImportBundleException(
                        "Could not import widget, extendedItemName is missing from model");
                }
                
                if (!unsecuredItemDao.exists("[BBHOST]", extendedItemName)) {
                	throw new InvalidImportBundleException(extendedItemName + " doesn't exist");
                }

                                
                //create the association to the portal
                item.setContextItemName(portal);
                item.setExtendedItemName(extendedItemName);

                String itemName = item.getName();

                //does this item exist in the Portal Catalog?
                if (this.unsecuredItemDao.exists(portal, itemName)) {
                    //grab the un-transformed original
                    Item original = this.itemBusinessService.getUntransformedItem(portal, itemName);
                    flagPropertyDefinitionsToBeDeleted(original, item);
                    deleteTags(original, item);

                    // update with the new model
                    this.portalCatalogBusinessProcess.update(portal, itemName, item);
                } else {
                    // wrap the item in a Catalog for saving
                    Catalog catalog = new Catalog();
                    catalog.add(item);
                    this.portalCatalogBusinessProcess.save(portal, catalog);
                    // New pages get a master page link; pages that already exist are updated
                    // without one.
                    if (ItemType.PAGE == itemType) {
                        // create a missing master page link for the newly added page
                        this.linkBusinessService.createMissingMasterPageLink((Page) item);
                    }
                }

                // Manager rights are granted only for content types, both for new and for updated
                // ones.
                if (ItemType.CONTENTTYPE == itemType) {
                    // grant the manager role rights on this item
                    addRightsToItem(portal, itemName);
                }
            }

            // store the resources
            this.resourceWriter.storeBundle(originalBundle, true);

            // invalidate caches
            invalidateRelevantCaches();
        } catch (ResourceWriteException e) {
            throw new ImportException("Exception importing resources: " + e.getMessage(), e);
        } catch (ItemNotFoundException e) {
            throw e;
        } catch (FoundationException e) {
            throw new ImportException("Exception importing model: " + e.getMessage(), e);
        }
    }

    /**
     * Retrieves whether the supplied ItemType is TEMPLATE or FEATURE
     *
     * @param itemType an ItemType describing the {@link ItemType} to check.
     * @return a boolean.
     */
    private boolean isTemplateOrFeature(final ItemType itemType) {
        return ItemType.FEATURE == itemType || ItemType.TEMPLATE == itemType;
    }

    /**
     * Adds an instance extending the item to each given portal that does not contain it yet.
     *
     * @param item a {@link Item} object.
     * @param portalsToAddTo a {@link String} array.
     * @throws FoundationException if any.
     */
    private void doCatalogItemAdd(final Item item, final String[] portalsToAddTo) throws FoundationException {
        String itemName = item.getName();

        ItemType itemType = item.getItemType();
        // Portals that already hold an item with this name are skipped, so existing portal
        // instances are never overwritten.
        for (String portal : portalsToAddTo) {
            if (!this.unsecuredItemDao.exists(portal, itemName)) {
                // A bare new instance extending the catalog item by name; only name, subtype,
                // context and extension are copied, not property values or tags.
                Item portalInstance = item.createNewInstance();
                portalInstance.setName(itemName);
                portalInstance.setSubType(item.getSubType());
                portalInstance.setContextItemName(portal);
                portalInstance.setExtendedItemName(itemName);

                // make all added pages (with extension) manageable
                if (ItemType.PAGE == itemType) {
                    // Only pages added this way are marked manageable.
                    portalInstance.setManageable(Boolean.TRUE);
                }

                // add the item to the Portal Catalog, wrapped in a Catalog for saving
                Catalog catalog = new Catalog();
                catalog.add(portalInstance);
                this.portalCatalogBusinessProcess.save(portal, catalog);
                if (ItemType.PAGE == itemType) {
                    // create a missing master page link for the newly added page
                    this.linkBusinessService.createMissingMasterPageLink((Page) portalInstance);
                }

                if (ItemType.CONTENTTYPE == itemType) {
                    // grant the manager role rights on this item
                    addRightsToItem(portal, itemName);
                }
            }
        }
    }

    /**
     * When replacing the original layout model with the new layout model from FilesystemImportBundle,
     * we need to check for any property definitions that have been deleted. These property definitions
     * need to be flagged for deletion.
     * 
     * @param original The original Layout Model
     * @param updated  The updated Layout Model
     */
	private void flagPropertyDefinitionsToBeDeleted(Item original, Item updated) {
		// Changes the updated item's own property map; it must be mutable.
		Map<String, PropertyDefinition> originalPropertyMap = original.getPropertyDefinitions();
		Map<String, PropertyDefinition> deltaPropertyMap = updated.getPropertyDefinitions();
		Map<String, PropertyDefinition> deltaDeletionAdditions = new HashMap<>();
		for (Map.Entry<String, PropertyDefinition> originalPropertyEntry : originalPropertyMap.entrySet()) {
			String originalPropertyName = originalPropertyEntry.getKey();
			// Only the name is copied into the delete marker, so the marker carries no other
			// definition data.
			if (!deltaPropertyMap.containsKey(originalPropertyName)) {
				PropertyDefinition deltaPropertyDefinition = new PropertyDefinition();
				PropertyDefinition originalPropertyDefinition = originalPropertyEntry.getValue();
				deltaPropertyDefinition.setName(originalPropertyDefinition.getName());
				deltaPropertyDefinition.setMarkedForDeletion(true);
				deltaDeletionAdditions.put(deltaPropertyDefinition.getName(), deltaPropertyDefinition);
			}
		}
		// Added after the loop instead of during it, and only names missing from the updated map
		// are added, so existing definitions are never replaced.
		deltaPropertyMap.putAll(deltaDeletionAdditions);
	}

	/**
	 * Adds blacklisted copies of the original tags that are missing from the updated item,
	 * matching tags by name and type case-insensitively.
	 *
	 * @param original The original item
	 * @param updated  The updated item
	 */
	private void deleteTags(Item original, Item updated) {
		Set<ItemTag> originalItemTags = original.getItemTags();
		Map<String, ItemTag> updatedItemTags = new HashMap<>();
		for (ItemTag itemTag : updated.getItemTags()) {
			// Key is name and type joined and lowercased, so a tag named "Ab" with type "c"
			// matches "ab" with type "C". Joining without a separator can also make different
			// name/type pairs share a key.
			String updatedItemKey = (itemTag.getName() + itemTag.getType()).toLowerCase();
			updatedItemTags.put(updatedItemKey, itemTag);
		}
		
		Set<ItemTag> itemTagsToRemove = new HashSet<>();
		for (ItemTag itemTag : originalItemTags) {
			String originalItemKey = (itemTag.getName() + itemTag.getType()).toLowerCase();
			if (!updatedItemTags.containsKey(originalItemKey)) {
				// Copies are blacklisted so the original tags are not changed; the copies go into
				// the updated item to mark removal.
				ItemTag copy = itemTag.copy();
				copy.setBlacklist(Boolean.TRUE);
				itemTagsToRemove.add(copy);
			}
		}
		// Changes the updated item's tag set in place; it must be mutable.
		updated.getItemTags().addAll(itemTagsToRemove);
	}

    /**
     * Iterate over each cache and invalidate the contents
     *
     */
    private void invalidateRelevantCaches() {
        for (Cache cache : this.cachesToInvalidate) {
            cache.clear();
        }
    }
}
