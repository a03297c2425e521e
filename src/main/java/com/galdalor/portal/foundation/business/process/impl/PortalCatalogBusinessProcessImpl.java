/*
 * Serves a portal's catalog, which this code treats as the portal's items whose state is ASSIGNED,
 * using services that the abstract catalog base class holds. Reads fetch through the generic item
 * service with a state filter and the inherited parent-name filter, then sort and page the result
 * in memory. Writes mark an item and all its descendants ASSIGNED, then pass it to the service
 * that getDelegatingBusinessService picks for that item. Single-item update and delete first call
 * get, so an item outside the catalog fails with ItemNotFoundException before anything changes.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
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
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link PortalCatalogBusinessProcess}.
 *
 */
@Service("portalCatalogBusinessProcess")
public class PortalCatalogBusinessProcessImpl extends AbstractCatalogBusinessProcess implements PortalCatalogBusinessProcess {
    /**
     * Instance of {@link StrictLogger}.
     */
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(PortalCatalogBusinessProcessImpl.class);

    @Override
    protected boolean includeTemplate() {
        // Always false for the portal catalog; the base class decides what this flag changes.
        return false;
    }

    /**
     * @param pFoundationCacheProvider Instance of {@link FoundationCacheProvider}. Injected with qualifier
     *            <code>foundationCacheProvider</code>. Not to be changed after injection.
     * @param pContentTypeBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>contentTypeBusinessService</code>. Not to be changed after injection.
     * @param pWidgetBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>widgetBusinessService</code>. Not to be changed after injection.
     * @param pContainerBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>containerBusinessService</code>. Not to be changed after injection.
     * @param pPageBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>pageBusinessService</code>. Not to be changed after injection.
     * @param pTemplateBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>templateBusinessService</code>. Not to be changed after injection.
     * @param pItemBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>itemBusinessService</code>. Not to be changed after injection.
     * @param pContentRepositoryBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>contentRepositoryBusinessService</code>. Not to be changed after injection.
     * @param pFeatureBusinessService Instance of {@link ItemBusinessService}. Injected with qualifier
     *            <code>featureBusinessService</code>. Not to be changed after injection.
     * @param pItemUtilsBusinessProcess Instance of {@link ItemUtilsBusinessProcess}. Not to be changed after
     *            injection.
     */
    @Autowired
    public PortalCatalogBusinessProcessImpl(@Qualifier("foundationCacheProvider") final FoundationCacheProvider pFoundationCacheProvider,
                                            @Qualifier("contentTypeBusinessService") final ItemBusinessService<ContentType> pContentTypeBusinessService,
                                            @Qualifier("widgetBusinessService") final ItemBusinessService<Widget> pWidgetBusinessService,
                                            @Qualifier("containerBusinessService") final ItemBusinessService<Container> pContainerBusinessService,
                                            @Qualifier("pageBusinessService") final ItemBusinessService<Page> pPageBusinessService,
                                            @Qualifier("templateBusinessService") final ItemBusinessService<Template> pTemplateBusinessService,
                                            @Qualifier("itemBusinessService") final ItemBusinessService<Item> pItemBusinessService,
                                            @Qualifier(
                "contentRepositoryBusinessService") final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
                                            @Qualifier("featureBusinessService") final ItemBusinessService<Feature> pFeatureBusinessService,
                                            final ItemUtilsBusinessProcess<?> pItemUtilsBusinessProcess) {
        // The base class keeps every service passed here, and this class reaches them only through
        // inherited accessors such as getItemBusinessService and getDelegatingBusinessService.
        super(pFoundationCacheProvider, pContentTypeBusinessService, pWidgetBusinessService, pContainerBusinessService,
                pPageBusinessService, pTemplateBusinessService, pItemBusinessService, pContentRepositoryBusinessService,
                pFeatureBusinessService, pItemUtilsBusinessProcess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item get(final String pContextItemName, final String itemName) throws ItemNotFoundException {
        // The lookup ignores catalog state; the check below decides whether the item counts as
        // part of the catalog.
        final Item item = getItemBusinessService().getItem(pContextItemName, itemName, false);
        // An item that exists but is not ASSIGNED is reported exactly like a missing item, so
        // callers cannot tell the two cases apart.
        if (State.ASSIGNED != item.getState()) {
            throw new ItemNotFoundException(
                    "The item with the name " + itemName + " was not found within the catalog " + pContextItemName);
        }

        return item;
    }

    // CHECKSTYLE:OFF
    @Override
    public List<Item> getPortalCatalogItems(final String pContextItemName, final Filter pFilter,
                                            final Sorter pSorter) throws FoundationException {
        final List<Item> catalogItems;
        final Filter filter;
        // A fresh Filter is built when none is given, so that the state and parent-name
        // definitions below can still be added.
        if (pFilter == null) {
            filter = new Filter();
        } else {
            // The definitions below are added to the caller's own Filter instance, not to a copy
            // made here.
            filter = pFilter;
        }
        final FieldFilterDefinition<State> stateFilterDefinition =
                new FieldFilterDefinition<State>("state", FilterDefinition.ComparisonParameter.EQUALS, State.ASSIGNED);
        filter.addFilterDefinition(stateFilterDefinition);
        // Together with the state definition, this inherited parent-name definition limits the
        // fetch to ASSIGNED items that match it.
        filter.addFilterDefinition(PARENT_ITEM_NAME_FILTER_DEFINITION);
        catalogItems = getItemBusinessService().getCatalogItems(pContextItemName, null, filter);
        // Sorting happens only when the sorter has at least one definition, and it runs on the
        // full list before paging, so the offset counts positions in sorted order.
        if (pSorter != null && !pSorter.getSorterDefinitions().isEmpty()) {
            final AbstractCompositeItemComparator comparator =
                    AbstractCompositeItemComparator.fromSorters(pSorter.getSorterDefinitions());
            Collections.sort(catalogItems, comparator);
        }
        int total = catalogItems.size();
        // The offset is clamped to the list size: with 10 items and offset 15, fromIndex becomes
        // 10 and the result is empty rather than an error.
        int fromIndex = Math.min(filter.getOffset(), total);

        int toIndex;
        final Integer pageSize;
        pageSize = filter.getPageSize();
        // A null or non-positive page size means no limit. With 10 items, offset 4 and page size 5
        // the range is 4 to 9; with offset 8 it is 8 to min(13, 10) = 10, so two items.
        if (pageSize != null && pageSize > 0) {
            toIndex = Math.min(fromIndex + pageSize, total);
        } else {
            toIndex = total;
        }

        // The returned list is a subList view backed by the fetched list, not a separate list.
        return catalogItems.subList(fromIndex, toIndex);
    }
    // CHECKSTYLE:ON

    /**
     * {@inheritDoc}
     */
    @Override
    public Tags getPortalCatalogTags(String pContextItemName, Filter pFilter, Sorter pSorter)
            throws FoundationException {
        // Tags are gathered from the same filtered, sorted and paged list, so a page size limits
        // which items contribute tags.
        List<Item> catalogItems = getPortalCatalogItems(pContextItemName, pFilter, pSorter);
        return getItemTags(catalogItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final String pContextItemName, final Catalog catalog) throws FoundationException {
        final List<Item> list = catalog.getItems();

        // A null or empty item list logs a warning and fails with FoundationDataException before
        // any item is created.
        if (list == null || list.isEmpty()) {
            LOGGER.warn(LogEvents.WARN.CATALOG_EMPTY_LIST);
            throw new FoundationDataException("Empty list. Nothing to add to portal Catalog");
        }

        // Items are created one at a time in list order.
        for (int i = 0; i < list.size(); i++) {
            final Item item = list.get(i);
            //create item
            setStateToAssigned(item);
            // The state is set before creation, so the item and its descendants are created as
            // ASSIGNED. The service is chosen per item, so a single list can mix item types.
            getDelegatingBusinessService(item).createItem(pContextItemName, item);

            // Children of a container are created by createChildItems only after the container
            // itself has been created.
            if (item instanceof BaseContainer) {
                createChildItems((BaseContainer) item);
            }
        }
    }

    /**
     * Sets the item and all its child items to {@code State.ASSIGNED}.
     *
     * @param item {@code Item} the item to set the state of, together with its children
     */
    private void setStateToAssigned(final Item item) {
        // Recurses depth first through container children, so every descendant of the given item
        // also ends up ASSIGNED.
        item.setState(State.ASSIGNED);
        if (item instanceof BaseContainer) {
            final BaseContainer baseContainer = (BaseContainer) item;

            for (Item childItem : baseContainer.getChildren()) {
                setStateToAssigned(childItem);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(final String pContextItemName, final String pItemName,
                       final Item pItem) throws FoundationException {
        get(pContextItemName, pItemName);
        // The get call above throws for missing or unassigned items, so only catalog items reach
        // the base update.
        super.update(pContextItemName, pItemName, pItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final String pContextItemName, final String itemName) throws FoundationException {
        get(pContextItemName, itemName);

        // The get call above acts as the same catalog-membership guard before deleting.
        getItemBusinessService().deleteItem(pContextItemName, itemName);
        // Caches are cleared only after deleteItem returns; if it throws, this line is not
        // reached.
        invalidateCaches();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(String contextItemName, List<Item> items) throws FoundationException {
        // Unlike the single-item delete, the bulk delete runs no get check, so items are not
        // checked for ASSIGNED state first.
        getItemBusinessService().deleteItems(contextItemName, items);
        invalidateCaches();
    }

    @Override
    public void publish(final Item item, final PublishResultItem pPublishResultItem) {
        // Publishing marks the item and its descendants ASSIGNED before delegating, so the
        // published item is part of the catalog.
        setStateToAssigned(item);
        getDelegatingBusinessService(item).publish(item, pPublishResultItem);
    }

    @Override
    public void unpublish(final Item item, final PublishResultItem pPublishResultItem)
            throws ItemLockedException, ItemNotFoundException {
        // Unpublishing leaves the item's state as it is and only delegates to the chosen service.
        getDelegatingBusinessService(item).unpublish(item, pPublishResultItem);
    }

    @Override
    public List<? extends Item> getCatalogItems(String pContextItemName, Filter pFilter, Sorter pSorter) throws FoundationException {
        // The generic catalog query reuses the portal query, so it gets the same ASSIGNED
        // filtering, sorting and paging.
        return getPortalCatalogItems(pContextItemName, pFilter, pSorter);
    }

    @Override
    public long count(String portalName, ItemType itemType) {

        // The count covers only items of the given type that are in the ASSIGNED state.
        return super.count(portalName, itemType, State.ASSIGNED);
    }
}
