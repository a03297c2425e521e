package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.FilterDefinition.ComparisonParameter;
import com.galdalor.portal.foundation.domain.model.PropertyFilterDefinition;
import com.galdalor.portal.foundation.domain.model.TagFilterDefinition;

import java.util.Locale;

/**
 * Builds filter definitions from the parts of a request filter "field(operator)value".
 * <ul>
 * <li>field: an item field such as "name"; "property.x" filters on property x, "tag.x" on tag field (or tag type)
 * x</li>
 * <li>operator: eq, ne, gt, lt, like, null, or the name of a {@link ComparisonParameter}, in any case</li>
 * </ul>
 */
public final class FilterDefinitionBuilder {

    private static final String PROPERTY_PREFIX = "property.";

    private static final String TAG_PREFIX = "tag.";

    private FilterDefinitionBuilder() {
    }

    /**
     * Builds the filter definition.
     *
     * @param fieldName the field, with an optional "property." or "tag." prefix
     * @param comparisonParameter the operator
     * @param valueToCompare the value
     * @return the filter definition
     * @throws FoundationIllegalArgumentException on an unknown operator
     */
    @SuppressWarnings("rawtypes")
    public static FilterDefinition buildFilterDefinition(final String fieldName, final String comparisonParameter,
            final String valueToCompare) {
        // The operator is parsed before the field is looked at, so an unknown operator fails for
        // every kind of field. A null field name or operator throws NullPointerException, not the
        // foundation exception.
        ComparisonParameter parameter = toComparisonParameter(comparisonParameter);
        // Prefixes are case-sensitive and are stripped: "property.color" filters on property
        // "color", while "Property.color" becomes a plain field filter with that whole name.
        if (fieldName.startsWith(PROPERTY_PREFIX)) {
            return new PropertyFilterDefinition<String>(fieldName.substring(PROPERTY_PREFIX.length()),
                    new StringPropertyValue(valueToCompare), parameter);
        }
        if (fieldName.startsWith(TAG_PREFIX)) {
            return new TagFilterDefinition<String>(fieldName.substring(TAG_PREFIX.length()), parameter,
                    valueToCompare);
        }
        return new FieldFilterDefinition<String>(fieldName, parameter, valueToCompare);
    }

    private static ComparisonParameter toComparisonParameter(final String comparisonParameter) {
        // Locale.ENGLISH keeps case mapping stable; under a Turkish default locale "LIKE" would
        // lower-case to "lıke" and miss.
        switch (comparisonParameter.toLowerCase(Locale.ENGLISH)) {
            case "eq":
                return ComparisonParameter.EQUALS;
            case "ne":
                return ComparisonParameter.DIFFERENT;
            case "gt":
                return ComparisonParameter.GREATER_THAN;
            case "lt":
                return ComparisonParameter.LESSER_THAN;
            case "like":
                return ComparisonParameter.LIKE;
            case "null":
                return ComparisonParameter.ISNULL;
            // Other values are tried as enum constant names in any case, e.g. "equals" gives
            // EQUALS; the short codes are matched first.
            default:
                try {
                    return ComparisonParameter.valueOf(comparisonParameter.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException e) {
                    throw new FoundationIllegalArgumentException("The comparison parameter " + comparisonParameter
                            + " is wrongly specified. Use eq, ne, gt, lt, like or null");
                }
        }
    }
}
