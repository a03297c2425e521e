/*
 * Base for catalog processes that hand each catalog item to the business service for its concrete
 * type and clear two shared caches after an update. Subclasses supply how catalog items are listed
 * and whether templates are handled; tags are gathered from the listed items into a sorted set
 * with no duplicates. Counting is limited to top-level widgets or containers in a given state,
 * done through the generic item service with a filter built here. Child items are created
 * recursively, each before its own children.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.process.ItemUtilsBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.cache.Cache;
import org.springframework.util.Assert;

/**
 * Base implementation of a catalog business process.
 */
public abstract class AbstractCatalogBusinessProcess {
    
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractCatalogBusinessProcess.class);

    /**
     * A shared filter condition matching items whose parentItemName is null, that is, top-level
     * items.
     */
    protected static final FieldFilterDefinition<String> PARENT_ITEM_NAME_FILTER_DEFINITION =
            new FieldFilterDefinition<String>("parentItemName", FilterDefinition.ComparisonParameter.ISNULL, null);

    protected ItemUtilsBusinessProcess<?> getItemUtilsBusinessProcess() {
        return itemUtilsBusinessProcess;
    }

    /**
     * The URL-level and global model caches, fetched or created once at construction and cleared
     * after each update.
     */
    private final List<Cache> cachesToInvalidate;

    private final transient ItemBusinessService<ContentType> contentTypeBusinessService;
    private final transient ItemBusinessService<Widget> widgetBusinessService;
    private final transient ItemBusinessService<Container> containerBusinessService;
    private final transient ItemBusinessService<Page> pageBusinessService;
    private final transient ItemBusinessService<Template> templateBusinessService;
    private final transient ItemBusinessService<Item> itemBusinessService;

    private final transient ItemBusinessService<ContentRepository> contentRepositoryBusinessService;

    private final transient ItemBusinessService<Feature> featureBusinessService;

    private final transient ItemUtilsBusinessProcess<?> itemUtilsBusinessProcess;

    /**
     * Creates the catalog business process.
     * 
     * @param pFoundationCacheProvider
     *            FoundationCacheProvider
     */
    public AbstractCatalogBusinessProcess(final FoundationCacheProvider pFoundationCacheProvider,
            final ItemBusinessService<ContentType> pContentTypeBusinessService,
            final ItemBusinessService<Widget> pWidgetBusinessService,
            final ItemBusinessService<Container> pContainerBusinessService,
            final ItemBusinessService<Page> pPageBusinessService,
            final ItemBusinessService<Template> pTemplateBusinessService,
            final ItemBusinessService<Item> pItemBusinessService,
            final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
            final ItemBusinessService<Feature> pFeatureBusinessService,
            final ItemUtilsBusinessProcess<?> pItemUtilsBusinessProcess) {

        contentTypeBusinessService = pContentTypeBusinessService;
        widgetBusinessService = pWidgetBusinessService;
        containerBusinessService = pContainerBusinessService;
        pageBusinessService = pPageBusinessService;
        templateBusinessService = pTemplateBusinessService;
        itemBusinessService = pItemBusinessService;

        contentRepositoryBusinessService = pContentRepositoryBusinessService;

        featureBusinessService = pFeatureBusinessService;
        itemUtilsBusinessProcess = pItemUtilsBusinessProcess;

        // Arrays.asList gives a fixed-size list, so caches cannot be added to it later; a subclass
        // that needs more would override invalidateCaches.
        cachesToInvalidate = Arrays.asList(pFoundationCacheProvider.getOrCreateCache("urlLevelCache"),
                pFoundationCacheProvider.getOrCreateCache("globalModelCache"));
    }

    /**
     * Lists the items with the subclass's filter and sorter, then merges their tags; see
     * getItemTags.
     */
    public Tags getCatalogTags(final String pContextItemName, final Filter pFilter, final Sorter pSorter)
            throws FoundationException {

        List<? extends Item> catalogItems = getCatalogItems(pContextItemName, pFilter, pSorter);

        return getItemTags(catalogItems);
    }

    public abstract List<? extends Item> getCatalogItems(String pContextItemName, Filter pFilter, Sorter pSorter)
            throws FoundationException;

    public Tags getItemTags(List<? extends Item> catalogItems) {
        // The TreeSet removes duplicates and sorts by Tag's natural ordering, so Tag must be
        // comparable; a null list gives an empty Tags with size 0.
        SortedSet<Tag> tags = Collections.synchronizedSortedSet(new TreeSet<Tag>());

        if (catalogItems != null) {

            for (Item pItem : catalogItems) {
                tags.addAll(pItem.getTags());
            }
        }

        // The Tags result is built from the merged set and its size, so the size is the number of
        // distinct tags, not the number of items.
        return new Tags(tags, tags.size());

    }

    public void update(final String pContextItemName, final String pItemName, final Item pItem)
            throws FoundationException {

        // The service is chosen from the runtime type of pItem; if updating throws, the caches
        // below are not cleared.
        getDelegatingBusinessService(pItem).updateItem(pContextItemName, pItemName, pItem);

        invalidateCaches();

    }

    protected ItemBusinessService<Item> getItemBusinessService() {
        return itemBusinessService;
    }

    /**
     * Creates given child items for the specified base container.
     * 
     * @param pItem
     *            BaseContainer
     * @throws FoundationException
     */
    @SuppressWarnings({ "unchecked" })
    protected void createChildItems(final BaseContainer pItem) throws FoundationException {

        // Depth-first and parent-first: each child is created before its own children, so a nested
        // container exists before its contents are added.
        for (Item childItem : pItem.getChildren()) {

            // Uses the context item name of the container being walked, which is the child's
            // direct parent at each level of recursion.
            getDelegatingBusinessService(childItem).createItem(pItem.getContextItemName(), childItem);

            if (childItem instanceof BaseContainer) {
                createChildItems((BaseContainer) childItem);
            }
        }

    }

    /**
     * Given an Item figure out which of the singleton versions of "all" services to use to obtain an instance of the
     * scoped prototype version.
     * 
     * @param item
     *            The Item to find a matching service for
     * @return BusinessService
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected ItemBusinessService getDelegatingBusinessService(final Item item) {

        // The first matching branch wins, so an item that is an instance of more than one of these
        // types goes to the earliest one listed.
        if (item instanceof Widget) {
            return widgetBusinessService;

        } else if (item instanceof Page) {

            return pageBusinessService;

        } else if (item instanceof Container) {
            return containerBusinessService;

        } else if (item instanceof Template && includeTemplate()) {
            return templateBusinessService;

        } else if (item instanceof ContentType) {

            return contentTypeBusinessService;
        } else if (item instanceof ContentRepository) {

            return contentRepositoryBusinessService;
        } else if (item instanceof Feature) {
            return featureBusinessService;
        }

        // Reached for any item type not listed above; it logs a warning, then fails with an
        // unchecked exception.
        LOGGER.warn(LogEvents.WARN.CATALOG_DELIGATING_BUSINESS_UNKNOWN_OBJECT, item.getType());

        throw new FoundationRuntimeException("Unsupported Item Type in server catalog: " + item);

    }

    /**
     * Template service does not exist in client context and hence this method is required for client catalog process to
     * avoid NPE and resolve the actual issue rather than override the delegatingBusinessService in client catalog with
     * dummy implementation of templateBusinessService
     * 
     * @return boolean
     */
    protected abstract boolean includeTemplate();

    /**
     * Requires a non-blank portal name here; the two-argument overload passes null past this
     * check.
     */
    public long count(String portalName, ItemType itemType, State state) {
        Assert.hasText(portalName, "portal name must not be empty");
        return countInternal(portalName, itemType, state);
    }

    private long countInternal(String portalName, ItemType itemType, State state) {
        Assert.notNull(itemType, "item type must not be null");
        // For example, ItemType.PAGE is rejected with UnsupportedOperationException before any
        // filter is built or query run.
        if (!ItemType.WIDGET.equals(itemType) && !ItemType.CONTAINER.equals(itemType)) {
            throw new UnsupportedOperationException("count is supported just for widgets and container item types");
        }
        return getItemBusinessService().count(portalName, createCountFilter(itemType, state));
    }

    public long count(ItemType itemType, State state) {
        return countInternal(null, itemType, state);
    }

    /**
     * Builds three conditions: state equals the given state, type equals the item type's string
     * form, and parentItemName is null. For example, WIDGET with a given state counts only
     * top-level widgets in that state.
     */
    private Filter createCountFilter(ItemType itemType, State state) {
        Filter filter = new Filter();
        FieldFilterDefinition<State> stateFilterDefinition;
        stateFilterDefinition = new FieldFilterDefinition<State>("state", FilterDefinition.ComparisonParameter.EQUALS,
                state);
        filter.addFilterDefinition(stateFilterDefinition);

        FieldFilterDefinition<String> typeFilterDefinition;
        typeFilterDefinition = new FieldFilterDefinition<String>("type", FilterDefinition.ComparisonParameter.EQUALS,
                itemType.toString());
        filter.addFilterDefinition(typeFilterDefinition);

        FieldFilterDefinition<String> parentItemNameFilterDefinition = new FieldFilterDefinition<String>(
                "parentItemName", FilterDefinition.ComparisonParameter.ISNULL, null);
        filter.addFilterDefinition(parentItemNameFilterDefinition);
        return filter;
    }

    /**
     * Mark caches as stale/dirty. Override this to add more caches to invalidate.
     */
    protected void invalidateCaches() {
        // Clears every entry in each cache, not only the ones tied to the changed item.
        for (Cache cache : cachesToInvalidate) {
            cache.clear();
        }
    }

}
