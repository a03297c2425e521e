/*
 * Static helpers that rewrite query filter and sorter definitions. Filters and sorters on "type"
 * become ones on "subType", and "role" filters get their string values turned into Role enum
 * values. Each method changes the collection it is given and returns the same instance, so callers
 * must pass a modifiable collection. The filter methods gather replacements in a side list and
 * append them after the loop, so converted filters end up last. The sorter method swaps elements
 * in place, keeping sort priority.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.StringArrayPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ConversionHelper {

    private final static StrictLogger LOGGER = LoggerFactory.PS
            .logger(ConversionHelper.class);

    /**
     * The private constructor means no instances can be created; every member is static.
     */
    private ConversionHelper() {
    }

    public static Collection<FieldFilterDefinition> convertTypeFilterToSubTypeFilter(
            Collection<FieldFilterDefinition> fieldFilterDefinitions) {

        // Replacements wait here until the loop ends, because adding to a standard java.util
        // collection while its iterator is active fails on the next step.
        Collection<FieldFilterDefinition> toAddList = new ArrayList<FieldFilterDefinition>();
        Iterator<FieldFilterDefinition> fieldFilterIterator = fieldFilterDefinitions.iterator();
        while (fieldFilterIterator.hasNext()) {
            FieldFilterDefinition filterDefinition = fieldFilterIterator.next();
            // Field names match ignoring case, so "Type" and "TYPE" are converted too; the
            // replacement is always spelled "subType".
            if (filterDefinition.getFieldName().equalsIgnoreCase("type")) {
                if (filterDefinition.getValueToCompare() instanceof String) {
                    FieldFilterDefinition toAdd = new FieldFilterDefinition(
                            "subType",
                            filterDefinition.getComparisonParameter(),
                            filterDefinition.getValueToCompare());
                    // Removal goes through the iterator, the only way to remove during iteration.
                    // Example: [type eq "news", title eq "x"] becomes [title eq "x", subType eq
                    // "news"].
                    fieldFilterIterator.remove();
                    toAddList.add(toAdd);
                } else {
                    // When this throws, type filters removed earlier in the loop stay removed and
                    // their replacements are never added.
                    LOGGER.debug("Illegal argument type for valueToCompare for Type based filter : the value has to be a string");
                    throw new FoundationIllegalArgumentException(
                            "Illegal argument type for valueToCompare: " +
                            "the value has to be a string");
                }
            }
        }
        fieldFilterDefinitions.addAll(toAddList);
        return fieldFilterDefinitions;
    }

    public static List<SorterDefinition> convertTypeSorterToSubTypeSorter(
            List<SorterDefinition> sorterDefinitions) {

        // A ListIterator is needed because it can add at the cursor. remove then add puts the new
        // sorter in the old one's slot, and next() will not return the added element. Example:
        // [title ASC, type DESC] becomes [title ASC, subType DESC].
        ListIterator<SorterDefinition> sorterIterator;
        for (sorterIterator = sorterDefinitions
                .listIterator(); sorterIterator.hasNext(); ) {
            SorterDefinition sorterDefinition = sorterIterator.next();
            if (sorterDefinition.getFieldName().equalsIgnoreCase("type")) {

                SorterDefinition toAdd = new SorterDefinition(
                        "subType",
                        sorterDefinition.getSortingParameter());
                sorterIterator.remove();
                sorterIterator.add(toAdd);
            }
        }

        return sorterDefinitions;
    }

    public static Collection<FieldFilterDefinition> convertRoleStrToEnumFilter(
            Collection<FieldFilterDefinition> fieldFilterDefinitions) {

        // Same collect-then-append pattern as the type filter conversion, for the same reason.
        Collection<FieldFilterDefinition> toAddList = new ArrayList<FieldFilterDefinition>();
        Iterator<FieldFilterDefinition> fieldFilterIterator = fieldFilterDefinitions.iterator();
        while (fieldFilterIterator.hasNext()) {
            FieldFilterDefinition filterDefinition = fieldFilterIterator.next();
            // Set when the value was an array, so the replacement carries enumArray rather than
            // enumType.
            boolean skipForArray = false;
            if (filterDefinition.getFieldName().equalsIgnoreCase("role")) {
                Enum<Role> enumType = null;
                Enum<Role>[] enumArray = null;
                // Role filters accept only EQUALS; any other comparison is rejected before the
                // value is inspected.
                if (filterDefinition.getComparisonParameter() != FilterDefinition.ComparisonParameter.EQUALS) {
                    LOGGER.debug("Illegal value for comparison parameter: the value has to be a EQUALS/eq");
                    throw new FoundationIllegalArgumentException("Illegal value for comparison parameter: the value has to be a EQUALS/eq");
                }
                // Five value forms are accepted: a String, a StringPropertyValue, a String array,
                // a StringArrayPropertyValue, or a Role itself. Anything else throws.
                Object valueToCompare = filterDefinition.getValueToCompare();
                if (valueToCompare instanceof String) {
                    enumType = Role.fromString(valueToCompare.toString());
                } else if (valueToCompare instanceof StringPropertyValue) {
                    StringPropertyValue enumStrValue = (StringPropertyValue) valueToCompare;
                    enumType = Role.fromString((String) enumStrValue.getValue());
                } else if (valueToCompare instanceof String[]) {
                    String[] enumStrValue = (String[]) valueToCompare;
                    enumArray = new Role[enumStrValue.length];
                    for (int i = 0; i < enumStrValue.length; i++) {
                        enumArray[i] = Role.fromString(enumStrValue[i]);
                    }
                    skipForArray = true;
                } else if (valueToCompare instanceof StringArrayPropertyValue) {
                    // The wrapped value is cast to String[], so the property's value must hold a
                    // String array.
                    String[] enumStrValue = (String[]) ((StringArrayPropertyValue) valueToCompare).getValue();
                    enumArray = new Role[enumStrValue.length];
                    for (int i = 0; i < enumStrValue.length; i++) {
                        enumArray[i] = Role.fromString(enumStrValue[i]);
                    }
                    skipForArray = true;
                } else if (valueToCompare instanceof Role) {
                    // A value that is already a Role is kept as is, but the filter is still
                    // rebuilt and moved to the end.
                    enumType = (Enum<Role>) valueToCompare;
                } else {
                    LOGGER.debug("Illegal argument type for valueToCompare: " +
                            "the value has to be a string representation of " +
                            "Role enum, a StringPropertyValue " +
                            "(or a StringArrayPropertyValue) with the string(s) or the enum");
                    throw new FoundationIllegalArgumentException(
                            "Illegal argument type for valueToCompare: " +
                            "the value has to be a string representation of " +
                            "Role enum, a StringPropertyValue " +
                            "(or a StringArrayPropertyValue) with the string(s) or the enum");
                }
                // The replacement keeps the original field-name spelling and the EQUALS parameter;
                // only the compared value changes.
                if (skipForArray) {
                    FieldFilterDefinition toAdd = new FieldFilterDefinition(
                            filterDefinition.getFieldName(),
                            filterDefinition.getComparisonParameter(),
                            enumArray);
                    fieldFilterIterator.remove();
                    toAddList.add(toAdd);
                } else {
                    FieldFilterDefinition toAdd = new FieldFilterDefinition(
                            filterDefinition.getFieldName(),
                            filterDefinition.getComparisonParameter(),
                            enumType);
                    fieldFilterIterator.remove();
                    toAddList.add(toAdd);
                }
            }
        }
        // Example: [role eq {"a","b"}, name eq "x"] becomes [name eq "x", role eq
        // {Role.fromString("a"), Role.fromString("b")}].
        fieldFilterDefinitions.addAll(toAddList);
        return fieldFilterDefinitions;
    }

}
