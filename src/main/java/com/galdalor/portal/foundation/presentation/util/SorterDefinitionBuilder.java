package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

/**
 * Builds sorter definitions from a request sorter "field(direction)": "property.x" sorts on the value of property x,
 * any other field on that item field.
 */
public final class SorterDefinitionBuilder {

    private static final String PROPERTY_PREFIX = "property.";

    private SorterDefinitionBuilder() {
    }

    /**
     * Builds the sorter definition.
     *
     * @param fieldName the field, with an optional "property." prefix
     * @param sortingParameter the direction
     * @return the sorter definition
     */
    public static SorterDefinition buildFilterDefinition(final String fieldName,
            final SorterDefinition.SortingParameter sortingParameter) {
        // The prefix is case-sensitive and stripped: "property.price" sorts on property "price". A
        // null field name throws NullPointerException.
        if (fieldName.startsWith(PROPERTY_PREFIX)) {
            return new PropertySorterDefinition(fieldName.substring(PROPERTY_PREFIX.length()), sortingParameter);
        }
        return new SorterDefinition(fieldName, sortingParameter);
    }
}
