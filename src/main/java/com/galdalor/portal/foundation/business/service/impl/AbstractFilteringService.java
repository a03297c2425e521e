package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract service contains business logic for data filtering
 * 
 */
public abstract class AbstractFilteringService {

    /**
     * Shared by all subclasses; the unsupported comparisons below log through it.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractFilteringService.class);
    
    /**
     * Filters list of items using {@link FilterDefinition}
     * 
     * @param itemsToFilter items that should be filtered.
     * @param filterDefinition filter definition used to filter items.
     * 
     * @return filtered list of {@link Item}
     */
    protected List<Item> filter(final List<Item> itemsToFilter, final FilterDefinition filterDefinition) {
        // The result keeps input order; an unknown comparison parameter drops every item.
        final List<Item> filteredItems = new ArrayList<Item>();

        for (Item item : itemsToFilter) {
            boolean addToFilteredItems = false;
            switch (filterDefinition.getComparisonParameter()) {      
            case EQUALS:
                addToFilteredItems = equalsFilter(item, filterDefinition);
                break;
            case GREATER_THAN:
                addToFilteredItems = greaterThanFilter(item, filterDefinition);
                break;
            case LESSER_THAN:
                addToFilteredItems = lessThanFilter(item, filterDefinition);
                break;
            case DIFFERENT:
                addToFilteredItems = notEqualFilter(item, filterDefinition);
                break;
            case LIKE:
                addToFilteredItems = likeFilter(item, filterDefinition);
                break;
            case ISNULL:
                addToFilteredItems = nullFilter(item, filterDefinition);
                break;
            default:
                break;
            }
            if (addToFilteredItems) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }    
  
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using EQUALS strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean equalsFilter(final Item item, final FilterDefinition filterDefinition) {
        // not implemented
        return false;
    }
    
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using LIKE strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean likeFilter(final Item item, final FilterDefinition filterDefinition) {
        // not implemented
        return false;
    }
        
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using GREATER_THAN strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean greaterThanFilter(final Item item, final FilterDefinition filterDefinition) {
        
        // Unsupported comparisons keep every item, unlike EQUALS and LIKE, which keep none unless
        // overridden.
        LOGGER.info("Filtering comparison parameter '>' not supported");
        return true;
    }
    
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using LESSER_THAN strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean lessThanFilter(final Item item, final FilterDefinition filterDefinition) {

        LOGGER.info("Filtering comparison parameter '<' not supported");
        return true;    
    }
    
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using NOT_EQUAL strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean notEqualFilter(final Item item, final FilterDefinition filterDefinition) {
        LOGGER.info("Filtering comparison parameter '<>' not supported");
        return true;     
    }
    
    /**
     * [NOT IMPLEMENTED] 
     * Filters item using NULL strategy with given {@link FilterDefinition}
     *
     * @param item item that should be checked for filter.
     * @param filterDefinition filter definition used to filter item.
     * 
     * @return	<code>true</code> if item is correseponding and <code>false</code> otherwise
     */
    protected boolean nullFilter(final Item item, final FilterDefinition filterDefinition) {
        LOGGER.info("Filtering comparison parameter 'IS NULL' not supported");
        return true;  
    }
}
