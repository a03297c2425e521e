/*
 * Manages the server catalog, meaning items held in the "[BBHOST]" context, on top of the abstract
 * catalog process. It saves, reads, lists, tags, counts and deletes catalog items, and creates or
 * updates catalog widgets together with their rights. Writes go to the type-specific service that
 * getDelegatingBusinessService picks for each item, while reads go through the general item
 * service. Listings add fixed filters so only deployed, non-portal items passing the parent-name
 * condition are returned. Deletions also remove the item's resource files and then invalidate
 * caches.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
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

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("serverCatalogBusinessProcess")
public class ServerCatalogBusinessProcessImpl extends AbstractCatalogBusinessProcess implements ServerCatalogBusinessProcess {


    private final transient ItemBusinessService<Item> itemBusinessService;

    private final ResourceWriter resourceWriter;

    

    @Autowired
    public ServerCatalogBusinessProcessImpl(@Qualifier("backbaseCacheManager") BackbaseCacheManager backbaseCacheManager,
            @Qualifier("contentTypeBusinessService") ItemBusinessService<ContentType> pContentTypeBusinessService,
            @Qualifier("widgetBusinessService") ItemBusinessService<Widget> pWidgetBusinessService,
            @Qualifier("containerBusinessService") ItemBusinessService<Container> pContainerBusinessService,
            @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageBusinessService,
            @Qualifier("templateBusinessService") ItemBusinessService<Template> pTemplateBusinessService,
            @Qualifier("itemBusinessService") ItemBusinessService<Item> pItemBusinessService,
            @Qualifier("contentRepositoryBusinessService") ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
            @Qualifier("featureBusinessService") ItemBusinessService<Feature> pFeatureBusinessService,
            ItemUtilsBusinessProcess<?> pItemUtilsBusinessProcess, ResourceWriter resourceWriter) {
        super(backbaseCacheManager,
            pContentTypeBusinessService,
            pWidgetBusinessService,
            pContainerBusinessService,
            pPageBusinessService, pTemplateBusinessService,
            pItemBusinessService, pContentRepositoryBusinessService,
            pFeatureBusinessService, pItemUtilsBusinessProcess);
        
        this.itemBusinessService = pItemBusinessService;
        this.resourceWriter = resourceWriter;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void delete(String itemName) throws FoundationException {
        // The deletion runs before invalidateCaches, so if it fails the caches are left untouched.
        this.deleteItem(itemName);
        invalidateCaches();
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
            public void delete(List<Item> items) throws FoundationException {
        // All deletions share one transaction, so a failure on any item rolls back the earlier
        // ones and skips cache invalidation. A null list throws NullPointerException.
        for (Item item : items) {
            this.deleteItem(item.getName());
        }

        invalidateCaches();
        
    }

    private void deleteItem(String itemName) throws FoundationException {
        // The item is loaded by name from the "[BBHOST]" context; its type decides the delegating
        // service and its resource root.
        Item item = this.itemBusinessService.getUntransformedItem("[BBHOST]", itemName);
        
        getDelegatingBusinessService(item).deleteItem(item);

        String itemResourcesPath = ItemResourceRoots.getItemRootPath(item);
        // Items without a resource root skip file deletion. A ResourceWriteException is rethrown
        // as ItemCannotBeDeletedException, so it leaves as a FoundationException and rolls back
        // the item deletion above.
        if (itemResourcesPath != null) {
            try {
                resourceWriter.deleteResources(itemResourcesPath);
            } catch (ResourceWriteException e) {
                throw new ItemCannotBeDeletedException("Error when trying to delete item resources", e);
            }
        }
    }

    @Override
    public void save(Item item) throws FoundationException {
        // The state is forced to DEPLOYED before the scope check. An item carrying a context item
        // name is rejected unless ItemStateHelper counts it as server scope; items without one
        // pass.
        item.setState(State.DEPLOYED);
        if (StringUtils.hasText(item.getContextItemName()) && !ItemStateHelper.isServerScope(item)) {
            throw new FoundationDataException("CATALOG_CANNOT_CREATE_SERVER_ITEM");
        }
        ItemBusinessService businessService = getDelegatingBusinessService(item);
        businessService.createItem("[BBHOST]", item);
        // For containers, the children are created after the parent through the inherited
        // createChildItems.
        if (item instanceof BaseContainer) {
            createChildItems((BaseContainer<?>) item);
        }

    }


    @Override
    public Item get(String itemName) throws FoundationException {
        return itemBusinessService.getItem("[BBHOST]", itemName, false);
    }

    @Override
    public List<Item> getServerCatalogItems(Filter filter, Sorter sorter) throws FoundationException {
        // Both arguments are required; null throws FoundationRuntimeException before any filter is
        // touched.
        if (filter == null) {
            throw new FoundationRuntimeException("getServerCatalogItems should be called with a Filter instance, not null");
        }
        if (sorter == null) {
            throw new FoundationRuntimeException("getServerCatalogItems should be called with a Sorter instance, not null");
        }
        // addFilters changes the caller's Filter, so reusing the same Filter adds the three
        // conditions again.
        addFilters(filter);
        return itemBusinessService.getEnterpriseCatalogItems(sorter, filter);

    }

    @Override
    public List<Item> getItems(Filter filter) throws FoundationException {
        if (filter == null) {
            throw new FoundationRuntimeException("getServerCatalogItems should be called with a Filter instance, not null");
        }
        addFilters(filter);
        return itemBusinessService.getCatalogItems("[BBHOST]", filter);
    }

    /**
     * Appends three conditions: state equals DEPLOYED, type differs from PORTAL, and the inherited
     * parent-name condition. The collection returned by getFieldFilterDefinitions must therefore
     * be modifiable.
     */
    private void addFilters(Filter filter) {
        Collection<FieldFilterDefinition> fieldFilterDefinitions = filter.getFieldFilterDefinitions();
        fieldFilterDefinitions.add(new FieldFilterDefinition("state", FilterDefinition.ComparisonParameter.EQUALS, State.DEPLOYED));
        fieldFilterDefinitions.add(new FieldFilterDefinition("type", FilterDefinition.ComparisonParameter.DIFFERENT, ItemType.PORTAL.toString()));
        fieldFilterDefinitions.add(PARENT_ITEM_NAME_FILTER_DEFINITION);
    }

    @Override
    public Tags getServerCatalogTags(Filter pFilter) throws FoundationException {

        // Tags come from the same filtered list that getItems returns, so pFilter is extended as a
        // side effect.
        List<Item> catalogItems = getItems(pFilter);
        return super.getItemTags(catalogItems);
    }
   

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void createCatalogWidget(Item item, List<Right<? extends Sid>> rights) throws FoundationException {
        // Non-widget items are ignored without an error. A widget is deployed and scope-checked as
        // in save, then created, and then given the rights.
        if (item instanceof Widget) {
            item.setState(State.DEPLOYED);
            if (StringUtils.hasText(item.getContextItemName()) && !ItemStateHelper.isServerScope(item)) {
                throw new FoundationDataException("CATALOG_CANNOT_CREATE_SERVER_ITEM");
            }
            ItemBusinessService businessService = getDelegatingBusinessService(item);
            businessService.createItem("[BBHOST]", item);
            businessService.updateRightsForItem("[BBHOST]", item.getName(), rights);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateCatalogWidget(String itemName, Item item, List<Right<? extends Sid>> rights) throws FoundationException {
        // Non-widgets are ignored; for a widget, the item and its rights are updated under
        // itemName and the caches are then invalidated.
        if (item instanceof Widget) {
            ItemBusinessService businessService = getDelegatingBusinessService(item);
            businessService.updateItem("[BBHOST]", itemName, item);
            businessService.updateRightsForItem("[BBHOST]", itemName, rights);
            invalidateCaches();
        }
    }

	@Override
	public void update(String pItemName, Item pItem) throws FoundationException {
		super.update("[BBHOST]", pItemName, pItem);
	}

	@Override
	public long count(ItemType itemType) {
		// Only DEPLOYED items of the given type are counted.
		return super.count(itemType, State.DEPLOYED);
	}

	@Override
	protected boolean includeTemplate() {
		// Answers the abstract catalog process's includeTemplate hook with true for the server
		// catalog.
		return true;
	}
}
