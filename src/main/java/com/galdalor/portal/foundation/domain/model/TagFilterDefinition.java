package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;

/**
 * Tag filter criteria used to limit results when fetching all items
 * 
 * 
 */
public class TagFilterDefinition<T> extends FilterDefinition<T> {
    /**
     * Instantiates a new TagFilterDefinition
     * 
     * @param fieldName
     *            fieldName needed on which the filter criteria is based
     * @param comparisonParameter
     *            parameter used to do the comparison
     * @param value
     *            value to compare with
     */
    public TagFilterDefinition(final String fieldName,
            final ComparisonParameter comparisonParameter, T value) {
        // Unlike the property filter, the value is kept as given with no conversion.
        super(fieldName, comparisonParameter);
        // A null value is rejected so the filter always has something to compare against.
        if (value == null) {
            throw new FoundationIllegalArgumentException("valueToCompare is mandatory");
        }
        this.valueToCompare = value;
    }    

}
