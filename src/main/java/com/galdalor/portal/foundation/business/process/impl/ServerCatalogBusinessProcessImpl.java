/*
 * Manages the server-level catalog, where every read and write goes to the fixed "[BBHOST]"
 * context and catalog items are kept in the DEPLOYED state. Writes go through
 * getDelegatingBusinessService, which the base class picks per item, while lookups and listings
 * use the general item service held here. A deletion removes items from storage, then removes each
 * item's resource folder through the ResourceWriter, then invalidates caches, all in one
 * transaction, so a failed resource deletion rolls back the storage deletes. Listing adds fixed
 * state, type and parent conditions to the caller's filter before querying.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.process.ServerCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.extension.ItemStateHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.security.Right;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Implementation of {@link ServerCatalogBusinessProcess}.
 */
@Service("serverCatalogBusinessProcess")
public class ServerCatalogBusinessProcessImpl extends AbstractCatalogBusinessProcess implements ServerCatalogBusinessProcess {

    /**
     * General item service, also handed to the base class, used here for untransformed lookups
     * before deletion, single-item reads and catalog queries.
     */
    private final transient ItemBusinessService<Item> itemBusinessService;
    /**
     * Removes an item's resource folder once its storage record is gone; nothing else in this
     * class writes resources.
     */
    private final ResourceWriter resourceWriter;

    /**
     * Creates the process with its business services and resource writer.
     *
     * @param pFoundationCacheProvider the {@link FoundationCacheProvider} to use.
     */
    @Autowired
    public ServerCatalogBusinessProcessImpl(
            @Qualifier("foundationCacheProvider") final FoundationCacheProvider pFoundationCacheProvider,
            @Qualifier("contentTypeBusinessService")
            final ItemBusinessService<ContentType> pContentTypeBusinessService,
            @Qualifier("widgetBusinessService")
            final ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("containerBusinessService")
            final ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("pageBusinessService")
            final ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("templateBusinessService") final ItemBusinessService<Template> pTemplateBusinessService,
            @Qualifier("itemBusinessService") final ItemBusinessService<Item> pItemBusinessService,
            @Qualifier("contentRepositoryBusinessService")
            final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
            @Qualifier("featureBusinessService")
            final ItemBusinessService<Feature> pFeatureBusinessService,
            final ItemUtilsBusinessProcess<?> pItemUtilsBusinessProcess,
            final ResourceWriter resourceWriter) {
        // The base class receives every type-specific service and resolves the right one per item
        // in getDelegatingBusinessService.
        super(pFoundationCacheProvider, pContentTypeBusinessService, pWidgetBusinessService, pContainerBusinessService,
                pPageBusinessService, pTemplateBusinessService, pItemBusinessService, pContentRepositoryBusinessService,
                pFeatureBusinessService, pItemUtilsBusinessProcess);
        itemBusinessService = pItemBusinessService;
        this.resourceWriter = resourceWriter;
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void delete(String itemName) throws FoundationException {
        // Storage deletion runs first and returns the loaded item, from which the resource root is
        // computed. Caches are cleared only after both steps succeed, because any thrown exception
        // skips invalidateCaches and rolls the transaction back.
        deleteItemResources(deleteItem(itemName));
        invalidateCaches();
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public void delete(List<Item> items) throws FoundationException {
        // Every item is removed from storage before any resource files are touched.
        final List<Item> deletedItems = new ArrayList<>();
        // Each item is looked up again by name alone in the "[BBHOST]" context, so only the name
        // of each passed item matters. An exception from any lookup or delete stops the loop, and
        // the transaction rolls back the earlier deletes.
        for (Item item : items) {
            deletedItems.add(deleteItem(item.getName()));
        }
        // Resource folders are removed in the same order as the items were deleted; a failure
        // raises ItemCannotBeDeletedException, which also rolls back the storage deletes.
        for (Item deletedItem : deletedItems) {
            deleteItemResources(deletedItem);
        }
        invalidateCaches();
    }

    /**
     * Loads the untransformed item from the "[BBHOST]" context and deletes it through the service
     * chosen for its type. It returns the loaded instance so callers can still compute its
     * resource path.
     */
    private Item deleteItem(String itemName) throws FoundationException {
        final Item item = itemBusinessService.getUntransformedItem("[BBHOST]", itemName);
        getDelegatingBusinessService(item)
                        .deleteItem(item);
        return item;
    }

    private void deleteItemResources(Item item) throws FoundationException {
        final String itemResourcesPath = ItemResourceRoots.getItemRootPath(item);
        // A null resource root means there is nothing to delete. The writer's
        // ResourceWriteException is rewrapped as ItemCannotBeDeletedException, with the original
        // kept as its cause.
        if (itemResourcesPath != null) {
            try {
                this.resourceWriter.deleteResources(itemResourcesPath);
            } catch (ResourceWriteException e) {
                throw new ItemCannotBeDeletedException("Error when trying to delete item resources", e);
            }
        }
    }

    @Override
    public void save(Item item) throws FoundationException {
        // The state is forced to DEPLOYED before validation and creation, whatever the caller set,
        // so saved items match the DEPLOYED condition used by getServerCatalogItems and count.
        item.setState(State.DEPLOYED);
        // An item with a non-blank context item name is accepted only if ItemStateHelper reports
        // server scope. A null, empty or whitespace-only context name skips the check, because
        // StringUtils.hasText is false for all of them.
        if (StringUtils.hasText(item.getContextItemName()) && !ItemStateHelper.isServerScope(item)) {
            throw new FoundationDataException("CATALOG_CANNOT_CREATE_PORTAL_ITEM");
        }
        getDelegatingBusinessService(item)
                        .createItem("[BBHOST]", item);

        //If container, create its items (if any)
        if (item instanceof BaseContainer) {
            // Children are created by the inherited createChildItems only after the container
            // itself exists.
            createChildItems((BaseContainer) item);
        }
    }

    @Override
    public Item get(String itemName) throws FoundationException {
        // Reads directly from the general item service in the "[BBHOST]" context, without choosing
        // a type-specific service.
        return this.itemBusinessService.getItem("[BBHOST]", itemName, false);
    }

    @Override
    public List<Item> getServerCatalogItems(Filter filter, Sorter sorter) throws FoundationException {
        // A null filter or sorter is rejected with an unchecked exception before any query, since
        // the filter's definitions are added to below.
        if (filter == null) {
            throw new FoundationRuntimeException("getServerCatalogItems should be called with a Filter instance, not null");
        }
        if (sorter == null) {
            throw new FoundationRuntimeException("getServerCatalogItems should be called with a Sorter instance, not null");
        }
        // Three conditions are appended to the collection the filter returns: only DEPLOYED items,
        // any type except PORTAL, and the base class's PARENT_ITEM_NAME_FILTER_DEFINITION. The
        // query therefore excludes portals and non-deployed items, whatever the caller asked for.
        final Collection<FieldFilterDefinition> fieldFilterDefinitions = filter.getFieldFilterDefinitions();
        fieldFilterDefinitions.add(new FieldFilterDefinition<>("state", FilterDefinition.ComparisonParameter.EQUALS,
                State.DEPLOYED));
        fieldFilterDefinitions.add(new FieldFilterDefinition<>("type", FilterDefinition.ComparisonParameter.DIFFERENT,
                ItemType.PORTAL.toString()));
        fieldFilterDefinitions.add(PARENT_ITEM_NAME_FILTER_DEFINITION);
        return this.itemBusinessService.getCatalogItems("[BBHOST]", sorter, filter);
    }

    @Override
    public Tags getServerCatalogTags(Filter pFilter, Sorter pSorter) throws FoundationException {
        // Tags come from the same filtered, sorted list that the catalog listing returns, so the
        // same null checks and extra conditions apply.
        List <Item> catalogItems = getServerCatalogItems(pFilter, pSorter);
        return getItemTags(catalogItems);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void createCatalogWidget(Item item, List<Right<? extends Sid>> rights)
            throws FoundationException {
        // Only Widget instances are handled; any other item returns without error or change.
        if (item instanceof Widget) {
            item.setState(State.DEPLOYED);
            if (StringUtils.hasText(item.getContextItemName()) && !ItemStateHelper.isServerScope(item)) {
                throw new FoundationDataException("CATALOG_CANNOT_CREATE_PORTAL_ITEM");
            }
            // The raw service type lets createItem and updateRightsForItem accept the item
            // whatever the service's generic parameter is. Rights are applied by name after
            // creation, so the item must exist first.
            ItemBusinessService businessService = getDelegatingBusinessService(item);
            businessService.createItem("[BBHOST]", item);
            businessService.updateRightsForItem("[BBHOST]", item.getName(), rights);
        }

    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateCatalogWidget(String itemName, Item item, List<Right<? extends Sid>> rights)
            throws FoundationException {
        // Non-Widget items are ignored. For widgets, the update and the rights change run in one
        // transaction, and caches are cleared afterwards; createCatalogWidget does not clear them.
        if (item instanceof Widget) {
            ItemBusinessService businessService = getDelegatingBusinessService(item);
            businessService.updateItem("[BBHOST]", itemName, item);
            businessService.updateRightsForItem("[BBHOST]", itemName, rights);
            invalidateCaches();
        }
    }

    @Override
    public List<? extends Item> getCatalogItems(String pContextItemName, Filter pFilter, Sorter pSorter)
            throws FoundationException {
        // The context name argument is not used; results always come from the server catalog
        // listing, with its filter and sorter checks.
        return this.getServerCatalogItems(pFilter, pSorter);
    }

    @Override
    public void update(String pItemName, Item pItem) throws FoundationException {
        // Delegates to the base update with the context fixed to "[BBHOST]".
        super.update("[BBHOST]", pItemName, pItem);
    }

    @Override
    public long count(ItemType itemType) {
        // Counts only the items of the given type that are in the DEPLOYED state.
        return super.count(itemType, State.DEPLOYED);
    }

    @Override
    protected boolean includeTemplate() {
        return true;
    }

}
