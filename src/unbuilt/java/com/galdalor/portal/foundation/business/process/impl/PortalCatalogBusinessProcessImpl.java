/*
 * Serves a portal's catalog, the items in a portal context whose state is ASSIGNED. Reads pass
 * through prepareFilters, which adds a state and a parent-name definition to the caller's filter
 * and moves its tag and property definitions out; the service queries with what remains and the
 * moved definitions are then applied in memory by two filtering services, with optional sorting
 * for catalog items. Writes mark an item tree ASSIGNED before creating or publishing it through
 * the service chosen for the item's type. Single-item update and delete first look the item up so
 * unassigned or missing items fail with ItemNotFoundException; deletes then invalidate caches.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.caching.BackbaseCacheManager;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.FilteringService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.comparators.AbstractCompositeItemComparator;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("portalCatalogBusinessProcess")
public class PortalCatalogBusinessProcessImpl extends AbstractCatalogBusinessProcess implements PortalCatalogBusinessProcess {

    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(PortalCatalogBusinessProcessImpl.class);
    
    /**
     * One service filters by tags, the other by properties; both run after the query, in that
     * order.
     */
    private FilteringService tagFilteringService;
    private FilteringService propertyFilteringService;
    
    @Autowired
    public PortalCatalogBusinessProcessImpl(
        @Qualifier("backbaseCacheManager") final BackbaseCacheManager backbaseCacheManager, 
        @Qualifier("contentTypeBusinessService") final ItemBusinessService<ContentType> pContentTypeBusinessService, 
        @Qualifier("widgetBusinessService") final ItemBusinessService<Widget> pWidgetBusinessService, 
        @Qualifier("containerBusinessService") final ItemBusinessService<Container> pContainerBusinessService, 
        @Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService, 
        @Qualifier("templateBusinessService") final ItemBusinessService<Template> pTemplateBusinessService,
        @Qualifier("itemBusinessService") final ItemBusinessService<Item> pItemBusinessService,
        @Qualifier("contentRepositoryBusinessService") final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
        @Qualifier("featureBusinessService")
        final ItemBusinessService<Feature> pFeatureBusinessService,
        ItemUtilsBusinessProcess<?> pItemUtilsBusinessProcess,
        @Qualifier("tagFilteringService") final FilteringService tagFilteringService,
        @Qualifier("propertyFilteringService") final FilteringService propertyFilteringService
        ) {
        // Shared services, caches and item utilities go to the abstract catalog superclass; only
        // the two filtering services are kept here.
        super(backbaseCacheManager, pContentTypeBusinessService, pWidgetBusinessService, pContainerBusinessService, pPageBusinessService, pTemplateBusinessService, pItemBusinessService, pContentRepositoryBusinessService, pFeatureBusinessService, pItemUtilsBusinessProcess);
        this.tagFilteringService = tagFilteringService;
        this.propertyFilteringService = propertyFilteringService;
    }

    @Override
    public Item get(final String pContextItemName, final String itemName) throws ItemNotFoundException {
        Item item = getItemBusinessService().getItem(pContextItemName, itemName, false);
        // An item that exists but is not ASSIGNED is reported as not found, so other states are
        // invisible through this class.
        if (State.ASSIGNED != item.getState()) {
            throw new ItemNotFoundException("The item with the name " + itemName + " was not found within the catalog " + pContextItemName);
        }
        return item;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<Item> getPortalCatalogItems(final String pContextItemName, final Filter filter, final Sorter sorter) throws FoundationException {
        // Both arguments are required; prepareFilters writes into the filter, and the sorter's
        // definitions are read below.
        if (filter == null) {
            throw new FoundationRuntimeException("Filter cannot be null");
        }
        if (sorter == null) {
            throw new FoundationRuntimeException("Sorter cannot be null");
        }

        List<TagFilterDefinition> tagFilterDefinitions = new ArrayList<TagFilterDefinition>();
        List<PropertyFilterDefinition> propertyFilterDefinitions = new ArrayList<PropertyFilterDefinition>();
        // Mutates the caller's filter: each call adds the state and parent definitions again and
        // empties its tag and property definitions.
        prepareFilters(filter, tagFilterDefinitions, propertyFilterDefinitions);

        // Queried with null as the second argument; the remaining filter definitions narrow the
        // query.
        List<Item> catalogItems = getItemBusinessService().getPortalCatalogItems(pContextItemName, null, filter);
        // With no tag or property definitions this returns the queried list unchanged.
        catalogItems = filter(catalogItems, tagFilterDefinitions, propertyFilterDefinitions);
        // The sorter is non-null here, so only the emptiness of its definitions decides whether
        // sorting happens; with none, query order is kept.
        if (sorter != null && !sorter.getSorterDefinitions().isEmpty()) {
            AbstractCompositeItemComparator comparator = AbstractCompositeItemComparator.fromSorters(sorter.getSorterDefinitions());
            // Sorts the filtered list in place.
            Collections.sort(catalogItems, comparator);
        }
        return catalogItems;
    }

    @Override
    public List<Item> getItems(final String pContextItemName, final Filter filter) throws FoundationException {
        if (filter == null) {
            throw new FoundationRuntimeException("Filter cannot be null");
        }

        List<TagFilterDefinition> tagFilterDefinitions = new ArrayList<TagFilterDefinition>();
        List<PropertyFilterDefinition> propertyFilterDefinitions = new ArrayList<PropertyFilterDefinition>();
        prepareFilters(filter, tagFilterDefinitions, propertyFilterDefinitions);
        
        // Same preparation as above but through getCatalogItems, and results are never sorted.
        List<Item> catalogItems = getItemBusinessService().getCatalogItems(pContextItemName, filter);
        catalogItems = filter(catalogItems, tagFilterDefinitions, propertyFilterDefinitions);
      
        return catalogItems;
    }

    private void prepareFilters(Filter filter, 
        List<TagFilterDefinition> tagFilterDefinitions, 
        List<PropertyFilterDefinition> propertyFilterDefinitions) {
        
        // add state filter definition
        FieldFilterDefinition<State> stateFilterDefinition = 
            new FieldFilterDefinition<State>("state", FilterDefinition.ComparisonParameter.EQUALS, State.ASSIGNED);
        // Restricts every query to items whose state field equals ASSIGNED.
        filter.addFilterDefinition(stateFilterDefinition);
        filter.addFilterDefinition(PARENT_ITEM_NAME_FILTER_DEFINITION);

        // move tag and property filters out of the query filter, they are applied afterwards
        tagFilterDefinitions.addAll(filter.getTagFilterDefinitions());
        // Definitions are copied into the caller's list and then cleared from the list the filter
        // returns, so the query does not apply them itself.
        filter.getTagFilterDefinitions().clear();
        
        propertyFilterDefinitions.addAll(filter.getPropertyFilterDefinitions());
        filter.getPropertyFilterDefinitions().clear();
    }
    
    private List<Item> filter(List<Item> catalogItems, 
        List<TagFilterDefinition> tagFilterDefinitions, 
        List<PropertyFilterDefinition> propertyFilterDefinitions) {

        List<Item> filtered = catalogItems;
        // Each step wraps its definitions in a fresh Filter; the property step works on the tag
        // step's output, so an item must pass both.
        if (!tagFilterDefinitions.isEmpty()) {
            Filter tagFilter = new Filter();
            for(TagFilterDefinition tagFilterDefinition : tagFilterDefinitions) {
                tagFilter.addFilterDefinition(tagFilterDefinition);
            }
            filtered = tagFilteringService.filter(filtered, tagFilter);
        }
        if (!propertyFilterDefinitions.isEmpty()) {
            Filter propertyFilter = new Filter();
            for(PropertyFilterDefinition propertyFilterDefinition : propertyFilterDefinitions) {
                propertyFilter.addFilterDefinition(propertyFilterDefinition);
            }
            filtered = propertyFilteringService.filter(filtered, propertyFilter);
        }
        return filtered;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Tags getPortalCatalogTags(final String pContextItemName, final Filter pFilter) throws FoundationException {
        // Tags are collected from the filtered, unsorted items, and pFilter is changed by
        // getItems.
        List<Item> catalogItems = getItems(pContextItemName, pFilter);
        return getItemTags(catalogItems);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void save(final String pContextItemName, final Catalog catalog) throws FoundationException {
        List<Item> list = catalog.getItems();

        // A null or empty catalog list is logged as a warning and rejected with
        // FoundationDataException.
        if (list != null && !list.isEmpty()) {
            for (Item item : list) {
                // State is set on the whole tree before the item is created, so stored children
                // are ASSIGNED too.
                setStateToAssigned(item);
                getDelegatingBusinessService(item).createItem(pContextItemName, item);
                // Container children are created after their parent.
                if (item instanceof BaseContainer) {
                    createChildItems((BaseContainer) item);
                }
            }
        } else {
            LOGGER.warn(LogEvents.WARN.CATALOG_EMPTY_LIST);
            throw new FoundationDataException("Empty list. Nothing to add to portal Catalog");
        }
    }

    /**
     * Recurses depth-first through BaseContainer children, setting ASSIGNED on every level.
     */
    private void setStateToAssigned(Item item) {
        item.setState(State.ASSIGNED);
        if (item instanceof BaseContainer) {
            BaseContainer baseContainer = (BaseContainer) item;
            for (Item childItem : baseContainer.getChildren()) {
                setStateToAssigned(childItem);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void update(final String pContextItemName, final String pItemName, final Item pItem) throws FoundationException {
        // first load the item and then save it
        get(pContextItemName, pItemName);
        super.update(pContextItemName, pItemName, pItem);
    }

    @Override
    public void delete(final String pContextItemName, final String itemName) throws FoundationException {
        // first load the item and only then attempt to delete it
        get(pContextItemName, itemName);

        // Deletes by name only after the guard passes; caches are invalidated afterwards so cached
        // reads do not return the removed item.
        getItemBusinessService().deleteItem(pContextItemName, itemName);
        invalidateCaches();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void delete(final String contextItemName, final List<Item> items) throws FoundationException {
        // The list form skips the per-item ASSIGNED check and deletes directly.
        getItemBusinessService().deleteItems(contextItemName, items);
        invalidateCaches();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void publish(final Item item, final PublishResultItem pPublishResultItem) {
        // keep state synced
        setStateToAssigned(item);
        getDelegatingBusinessService(item).publish(item, pPublishResultItem);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void unpublish(Item item, PublishResultItem pPublishResultItem) throws ItemLockedException, ItemNotFoundException {
        // Unpublishing leaves item state untouched.
        getDelegatingBusinessService(item).unpublish(item, pPublishResultItem);
    }

    @Override
    public long count(final String portalName, final ItemType itemType) {
        // Only ASSIGNED items are counted.
        return super.count(portalName, itemType, State.ASSIGNED);
    }

    @Override
    protected boolean includeTemplate() {
        return false;
    }
}
