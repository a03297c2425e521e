package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;

/**
 * Field filter criteria used to limit results when fetching items: compares a field of the
 * entity (for example "name" or "contextItemName") with a value, or with each value of an array.
 *
 * @param <T> the type of the value to compare with
 */
public class FieldFilterDefinition<T> extends FilterDefinition<T> {

    /**
     * Instantiates a new FieldFilterDefinition
     *
     * @param fieldName the name of the field on which the filter criteria is based
     * @param comparisonParameter the comparison to apply
     * @param value the value to compare with; may be null only for
     *            {@link FilterDefinition.ComparisonParameter#ISNULL}
     */
    public FieldFilterDefinition(final String fieldName, final ComparisonParameter comparisonParameter,
            final T value) {
        // The superclass rejects a null field name or comparison before the value is checked.
        super(fieldName, comparisonParameter);
        // Only ISNULL may go without a value. A value given with ISNULL is still kept.
        if (value == null && comparisonParameter != ComparisonParameter.ISNULL) {
            throw new FoundationIllegalArgumentException("valueToCompare is mandatory");
        }
        this.valueToCompare = value;
    }
}
