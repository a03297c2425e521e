/*
 * Filters items by their property values. filter applies each property filter definition in turn
 * to the output of the previous pass, so the definitions combine as a logical AND. The class
 * overrides two matching methods from AbstractFilteringService: equality compares the string form
 * of the wanted value with the property value, and like matching is a case-insensitive substring
 * test.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.FilteringService;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Implementation of the {@link FilteringService} interface. Filters a list of items based on their property values.
 */
@Service("propertyFilteringService")
public class PropertyFilteringServiceImpl extends AbstractFilteringService implements FilteringService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PropertyFilteringServiceImpl.class);

    @Override
    public List<Item> filter(List<Item> itemsToFilter, Filter filter) {
        // Starts from the input list, so with no definitions that same list is returned. With two
        // definitions, if the first keeps 5 of 10 items, the second examines only those 5.
        List<Item> filteredItems = itemsToFilter;
        for (PropertyFilterDefinition filterDefinition : filter.getPropertyFilterDefinitions()) {
            filteredItems = filter(filteredItems, filterDefinition);
        }
        return filteredItems;
    }

    @Override
    protected boolean equalsFilter(Item item, FilterDefinition filterDefinition) {
        boolean isEqual = false;
        // The wanted value is compared through toString, so an Integer 5 matches a property value
        // of "5".
        Object propertyValueToCompare = filterDefinition.getValueToCompare();

        // Scans the item's keys for the one equal to the field name. An item lacking that property
        // does not match.
        for (String propertykey : item.getPropertyKeys()) {
            if (propertykey.equals(filterDefinition.getFieldName())) {
                String propertyValue = item.getPropertyValue(propertykey);
                if (propertyValueToCompare.toString().equals(propertyValue)) {
                    isEqual = true;
                    break;
                }
            }
        }
        return isEqual;
    }

    @Override
    protected boolean likeFilter(Item item, FilterDefinition filterDefinition) {
        boolean isLike = false;
        Object propertyValueToCompare = filterDefinition.getValueToCompare();

        for (String propertykey : item.getPropertyKeys()) {
            if (propertykey.equals(filterDefinition.getFieldName())) {
                String propertyValue = item.getPropertyValue(propertykey);
                // Both sides are uppercased, so "Home Page" is like "page": "HOME PAGE" contains
                // "PAGE". An empty value to compare matches any present property.
                if (propertyValue.toString().toUpperCase().contains(propertyValueToCompare.toString().toUpperCase())) {
                    isLike = true;
                    break;
                }
            }
        }
        return isLike;
    }
}
