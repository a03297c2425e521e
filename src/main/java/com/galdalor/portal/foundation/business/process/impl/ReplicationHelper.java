package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.BundledItem;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemImportBundle;
import com.galdalor.portal.foundation.security.Right;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.acls.model.Sid;

/**
 *
 * Helper for replicating portal items and item trees.
 *
 * USE THIS WITHIN REPLICATION PROCESSES ONLY!
 *
 * @param <T> the type of the parent item
 */
final class ReplicationHelper<T extends Item> {

	/**
	 * Service for the item type T; it is used to create, update and read rights of the clone.
	 */
	private final ItemBusinessService<T> itemBusinessService;
	private final ResourceReader resourceReader;
	private final ResourceWriter resourceWriter;

	public ReplicationHelper(ItemBusinessService<T> itemBusinessService,
			ResourceReader resourceReader, ResourceWriter resourceWriter) {

		this.itemBusinessService = itemBusinessService;
		this.resourceReader = resourceReader;
		this.resourceWriter = resourceWriter;
	}

	/**
	 * Clone a new item into another (parent).
	 *
	 * @param source     the item to clone
	 * @param target     the container to clone into
	 *
	 * @return the cloned item
	 * @throws FoundationException  exception from service layer
	 */
	@SuppressWarnings("unchecked")
	public T cloneItem(T source, BaseContainer target) throws FoundationException {
		try {
			// get the raw element, not enriched with get calls from the parent
            T untransformed = itemBusinessService.getUntransformedItem(source.getContextItemName(), source.getName());
			T cloned = (T) untransformed.cloneInto(target);
		    // Labels and the title must be set before store, since store creates the item with the
		    // properties it has at that moment.
		    fixCommonSpecialProperties(source, cloned);
			// The clone must exist before resources, rights and properties are written against its
			// name.
			store(cloned);
			cloneItemResources(source, cloned);
			fixPermissions(source, cloned);
			return cloned;
		} catch (ResourceWriteException e) {
			// Resource write failures become unchecked, so callers declaring only
			// FoundationException still see them.
			throw new FoundationRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Fix common "special" properties.
	 * Set correct label, set the title with "duplicate"
	 * @param source
	 * @param cloned
	 */
	public void fixCommonSpecialProperties(T source, T cloned) throws FoundationException {

		// set the title
		cloned.setProperty(new PropertyDefinition("title", new StringPropertyValue(
				source.getTitle() + " duplicate")));

		// With no property definitions only the new title is set and nothing is copied from the
		// source.
		if (cloned.getPropertyDefinitions() != null) {
			// set viewHint, label and manageable from source to clone
			for (String propertyName : cloned.getPropertyKeys()) {
				PropertyDefinition property = cloned.getPropertyDefinition(propertyName);

				PropertyDefinition propertyDefinitionFromSource = source.getPropertyDefinition(propertyName);

				// Properties new on the clone keep their own label, viewHint and manageable flag.
				if (propertyDefinitionFromSource != null) {

					// copy the label and viewHint
					property.setLabel(propertyDefinitionFromSource.getLabel());
					property.setViewHint(propertyDefinitionFromSource.getViewHint());

					// copy manageable
					property.setManageable(propertyDefinitionFromSource.getManageable());
				}
			}

		}
	}

	/**
	 * Store the item.
	 *
	 * @param item the item
	 * @throws FoundationException thrown by the service layer
	 */
	public void store(T item) throws FoundationException {
		itemBusinessService.createItem(item.getContextItemName(), item);
	}

	/**
	 * Rights are copied as a whole list from source to dest; dest must already be stored under its
	 * name.
	 */
	public void fixPermissions(Item source, Item dest) throws FoundationException {
		// Fix permissions on the new item.
		List<Right<? extends Sid>> rights = itemBusinessService.getRightsForItem(source.getContextItemName(), source.getName());
		itemBusinessService.updateRightsForItem(dest.getContextItemName(), dest.getName(), rights);
	}

	/**
	 * duplicate the children and set the correct parent UUID and name.
	 *
	 * @param source the source item of the tree
	 * @param cloned the clone of the parent
	 * @throws FoundationException thrown by the service layer
	 */
	public void duplicateChildren (BaseContainer source, BaseContainer cloned)
			throws FoundationException {
		// Only direct children whose parent name matches the source are duplicated; each child
		// goes back through the delegating process, so the right type-specific process handles its
		// subtree.
		for (Item childItem : source.getChildren()) {
			if (source.getName().equals(childItem.getParentItemName())) {
				DelegatingTreeReplicatorProcess.instance.duplicateItem(childItem, cloned, true);
			}
		}
	}



	/**
	 * Replace a value in the property list.
	 *
	 * @param source
	 *            the source item
	 * @param duplicated
	 *            the duplicated item
	 * @throws FoundationException
	 */
	public void replaceSourceUuidAndNameInProperties(T source, T duplicated) throws FoundationException {
		// duplicate & replace widget navigation
		replaceProperty(duplicated, "navShow", source.getUuid(), duplicated.getUuid());
		// duplicate & replace Horizontal Navigation link
		replaceProperty(duplicated, "parentLinkUUID", source.getUuid(), duplicated.getUuid());
		// duplicate & replace Vertical Navigation based on selected Child
		replaceProperty(duplicated, "selectedChild", source.getName(), duplicated.getName());
		// duplicate & replace Vertical Navigation based on name of currently shown item
		replaceProperty(duplicated, "linkName", source.getName(), duplicated.getName());
	}

	/**
	 * Copies the source's resource folder under the clone's root path and points property values
	 * at the new path; a missing source folder means nothing to copy.
	 */
	public void cloneItemResources(T original, T cloned) throws ResourceWriteException, FoundationException {

		try {

			String originalItemRootPath = ItemResourceRoots.getItemRootPath(original);

			File expansionRoot = extractOriginalitemresources(originalItemRootPath);

			// An empty extraction means the source has no resources, so the temp folder is removed
			// and properties stay as they are.
			if (expansionRoot.list().length == 0) {
				expansionRoot.delete();
				return;
			}

			copyResourcesToClonedItem(cloned, expansionRoot);

			// Delete the local expansion directory.
			expansionRoot.delete();

			// Runs only after resources were stored, so rewritten paths point at files that now
			// exist.
			updateClonedItemProperties(original, cloned, originalItemRootPath);
		} catch (FileNotFoundException e) {
			/*
			 * Nothing to clone, so don't worry about it and don't report to the user. Fine unless otherwise reported.
			 */
		} catch (IOException e) {
			throw new ResourceWriteException(e.getMessage(), e);
		}
	}

	private File extractOriginalitemresources(String originalItemRootPath) throws IOException {

		// Create a temp directory for the source item resources
		File expansionRoot = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString());
		// A random UUID folder name keeps concurrent clones from sharing one temp folder.
		expansionRoot.mkdirs();

		// extract the original item resources to local filesystem
		resourceReader.copy(originalItemRootPath, expansionRoot);

		return expansionRoot;
	}

	private void copyResourcesToClonedItem(T cloned, File expansionRoot) throws ResourceWriteException {

		String clonedItemRootPath = ItemResourceRoots.getItemRootPath(cloned);

		// Create the source data representation.
		FilesystemImportBundle importBundle = new FilesystemImportBundle(expansionRoot);
		// The bundle maps the extracted files to the clone, so storeBundle writes them under the
		// clone's root path.
		BundledItem bundledItem = new BundledItem(cloned, clonedItemRootPath);
		importBundle.addBundledItem(bundledItem);

		// Store the resources.
		resourceWriter.storeBundle(importBundle, true);
	}

	private void updateClonedItemProperties(T original, T cloned, String originalItemRootPath) throws FoundationException {

		if (cloned.getPropertyDefinitions() == null) {
			return;
		}
		
		// set when a property value was rewritten to the cloned item root path
		boolean update = false;

		// now that resources are cloned configure the property references
		String clonedItemRootPath = ItemResourceRoots.getItemRootPath(cloned);

		for (String propertyName : cloned.getPropertyKeys()) {

			PropertyDefinition property = cloned.getPropertyDefinition(propertyName);

			PropertyDefinition propertyDefinitionFromSource = original.getPropertyDefinition(propertyName);

			// Values are read from the source, not the clone, so the original path is matched even
			// if the clone's value changed.
			if (propertyDefinitionFromSource != null && propertyDefinitionFromSource.getValue() != null) {

				String internalValue = propertyDefinitionFromSource.getValue().getInternalValue();

				// replace single property
				if (internalValue != null && internalValue.contains(originalItemRootPath)) {
					// Every occurrence is replaced, e.g. an "/a/res/x.png" with root "/a" becomes
					// the clone root followed by "/res/x.png".
					property.setValue(new StringPropertyValue(StringUtils.replace(internalValue,
						originalItemRootPath, clonedItemRootPath)));
					update = true;
				}
			}
		}

		// The item is written back once at most, and only if some value changed.
		if (update) {
			// store the result because we modified some property
			itemBusinessService.updateItem(cloned.getContextItemName(), cloned.getName(), cloned);
		}

	}

	/**
	 * Applies the same replacement to the item and its whole subtree; each match is written back
	 * as a separate update.
	 */
	private void replaceProperty(Item duplicated,
			String propertyName, String sourceValue, String duplicatedValue) throws FoundationException {
		BasePropertyValue prop = duplicated.getProperty(propertyName);

		// Only an exact match of the whole value is replaced, unlike the substring path rewrite
		// above.
		if (prop != null && prop.getInternalValue() != null && prop.getInternalValue().equals(sourceValue)) {
			// create new instance to update and fill properties.
			@SuppressWarnings("unchecked")
			T updatedDuplicateItem = (T) duplicated.newInstanceWithCacheMetaData();
			// A fresh instance holding just the name and one property is sent, so the update
			// carries only that change.
			updatedDuplicateItem.setName(duplicated.getName());
			updatedDuplicateItem.setProperty(new PropertyDefinition(propertyName, new StringPropertyValue(duplicatedValue)));
			// update
			itemBusinessService.updateItem(duplicated.getContextItemName(), duplicated.getName(), updatedDuplicateItem);
		}

		if (duplicated instanceof BaseContainer) {
			BaseContainer container = (BaseContainer) duplicated;
			for (Item childItem : container.getChildren()) {
				replaceProperty(childItem, propertyName, sourceValue, duplicatedValue);
			}
		}
	}

}
