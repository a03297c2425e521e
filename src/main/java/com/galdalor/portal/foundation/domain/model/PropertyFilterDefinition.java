package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;

/**
 * Property filter criteria used to limit results when fetching all items
 * 
 * 
 */
public class PropertyFilterDefinition<T> extends FilterDefinition<String> {
    /**
     * Instantiates a new PropertyFilterDefinition
     * 
     * @param fieldName
     *            fieldName needed on which the filter criteria is based
     * @param propValue
     *            value to compare with
     * @param comparisonParameter
     *            parameter used to do the comparison
     */
    public PropertyFilterDefinition(final String fieldName,
            final BasePropertyValue<T> propValue,
            final ComparisonParameter comparisonParameter) {
        // The comparison value is always stored in its internal form, so the filter's own type is
        // String whatever T is.
        super(fieldName, comparisonParameter);
        // A null wrapper or a null value is rejected so the filter always has something to compare
        // against.
        if (propValue != null && propValue.getValue() != null) {
            valueToCompare = propValue.getInternalValue();
        } else {
            throw new FoundationIllegalArgumentException(
                    "propertyValue for a property based filter is mandatory");
        }
    }
}
