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

/**
 * Helper class to manage type and sub type related conversion for filters and sorters
 * so that the presentation layer can still send the query using Item types instead of
 * sub types, while in fact internally, we only support the usage of sub types.
 */
public class ConversionHelper {

    /** Class wide logger. */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(ConversionHelper.class);

    /**
     * Private constructor for helper class.
     */
    private ConversionHelper() { }

    /**
     * In order to avoid exposing only sub types through the api, we allow the user to send the query using Item types
     *  instead of sub types, while in fact internally, we only support the usage of sub types.
     * @param pFieldFilterDefinitions
     *            the collection of filter definition for the sub type/type filter
     * @return
     * the collection of the filter definition for the sub type only filter.
     */
    public static Collection<FieldFilterDefinition> convertTypeFilterToSubTypeFilter(
            Collection<FieldFilterDefinition> pFieldFilterDefinitions) {

        // New filters are collected apart from the input and added only after iteration, since
        // adding during an iterator walk would throw ConcurrentModificationException.
        Collection<FieldFilterDefinition> toAddList = new ArrayList<>();
        for (Iterator<FieldFilterDefinition> fieldFilterIterator = pFieldFilterDefinitions.iterator();
             fieldFilterIterator.hasNext(); ) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            FieldFilterDefinition filterDefinition = fieldFilterIterator.next();
            // Field name matching ignores case, so "Type" and "TYPE" are rewritten too.
            if (filterDefinition.getFieldName().equalsIgnoreCase("type")) {
                FieldFilterDefinition toAdd;
                // Any non-String value, including null, is rejected before a subType filter is
                // built.
                if (!(filterDefinition.getValueToCompare() instanceof String)) {
                    // illegal argument
                    LOGGER.debug("Illegal argument type for valueToCompare for Type based filter : the value has to"
                            + " be a string");
                    // The exception leaves the collection part-converted: earlier "type" filters
                    // are already removed, and their replacements were never added.
                    throw new FoundationIllegalArgumentException("Illegal argument type for valueToCompare: the value"
                            + " has to be a string");
                }
                // the valueToCompare is always a String instance.
                toAdd = new FieldFilterDefinition<String>("subType", filterDefinition.getComparisonParameter(),
                        (String) filterDefinition.getValueToCompare());
                // the filterDefinition in the iterator should then be removed and replaced with the filter on subType
                fieldFilterIterator.remove();
                // since we are modifying the iterator, we cannot modify the pFieldFilterDefinitions at the same time
                toAddList.add(toAdd);
            }
        }
        // The input collection is modified in place and returned, so it must support iterator
        // removal and addAll; an unmodifiable collection fails here.
        pFieldFilterDefinitions.addAll(toAddList);
        return pFieldFilterDefinitions;
    }

    /**
     * In order to avoid exposing only sub types through the api, we allow the user to send the query using Item types
     * instead of sub types, while in fact internally, we only support the usage of sub types.
     * @param pSorterDefinitions
     *            The list of sorter definitions for Item type to be converted to sub type belonging to the type
     *             categorized in the Item type
     * @return
     *              the list of sorter definitions using subtypes
     */
    public static List<SorterDefinition> convertTypeSorterToSubTypeSorter(List<SorterDefinition> pSorterDefinitions) {
        // A ListIterator allows removing and inserting at the same spot, so each "type" sorter
        // becomes "subType" in its original place and sort priority is kept.
        ListIterator<SorterDefinition> sorterIterator = pSorterDefinitions.listIterator();
        while (sorterIterator.hasNext()) {
            SorterDefinition sorterDefinition = sorterIterator.next();
            if (sorterDefinition.getFieldName().equalsIgnoreCase("type")) {
                SorterDefinition toAdd = new SorterDefinition("subType", sorterDefinition.getSortingParameter());
                sorterIterator.remove();
                // The inserted element sits before the cursor, so the next call to next() does not
                // revisit it.
                sorterIterator.add(toAdd);
            }
        }
        // Same list instance as the input, changed in place; it must be modifiable.
        return pSorterDefinitions;
    }

    /**
     * In order to avoid exposing only sub types through the api, we allow the user to send the query using Item types
     *  instead of sub types, while in fact internally, we only support the usage of sub types.
     * @param pFieldFilterDefinitions
     *         Collection of the filter definitions to convert. Only filter definitions on 'role' are converted by
     *          this method.
     * @return
     *          the same collection, with any role filter definitions replaced by filter definitions holding the
     *          Role enum value(s) instead of their string representations.
     */
    public static Collection<FieldFilterDefinition> convertRoleStrToEnumFilter(
            Collection<FieldFilterDefinition> pFieldFilterDefinitions) {


        // Replacements are collected here and added after the loop, so converted role filters end
        // up at the end of the collection.
        Collection<FieldFilterDefinition> toAddList = new ArrayList<>();
        for (Iterator<FieldFilterDefinition> fieldFilterIterator = pFieldFilterDefinitions.iterator();
             fieldFilterIterator.hasNext(); ) {
            @SuppressWarnings("rawtypes")
            FieldFilterDefinition filterDefinition = fieldFilterIterator.next();

            // Set only when the value is a string array, choosing the array form of the new
            // filter.
            boolean skipForArray = false;
            if (filterDefinition.getFieldName().equalsIgnoreCase("role")) {
                FieldFilterDefinition toAdd = null;
                Role enumType = null;
                Role[] enumArray = null;

                // role do not support any other comparison operator than equals
                if (filterDefinition.getComparisonParameter() != FilterDefinition.ComparisonParameter.EQUALS) {
                    // illegal argument

                    LOGGER.debug("Illegal value for comparison parameter: the value has to be a EQUALS/eq");
                    // Only EQUALS is accepted for role; an array value therefore means a match
                    // against any listed role.
                    throw new FoundationIllegalArgumentException("Illegal value for comparison parameter: the value has"
                            + " to be a EQUALS/eq");
                }

                Object valueToCompare = filterDefinition.getValueToCompare();

                // case of client sending a single String or StringPropertyValue
                if (valueToCompare instanceof String) {
                    // A value whose text Role.fromString does not accept is handled by that
                    // method; nothing here checks its result.
                    enumType = Role.fromString(valueToCompare.toString());
                } else if (valueToCompare instanceof StringPropertyValue) {
                    StringPropertyValue enumStrValue = (StringPropertyValue) valueToCompare;
                    enumType = Role.fromString(enumStrValue.getValue());
                } else if (valueToCompare instanceof String[]) {
                    // case of client sending array of strings meaning IN filter
                    String[] enumStrValue = (String[]) valueToCompare;
                    // An empty input array gives an empty Role array, not an error.
                    enumArray = new Role[enumStrValue.length];
                    for (int i = 0; i < enumStrValue.length; i++) {
                        enumArray[i] = Role.fromString(enumStrValue[i]);
                    }
                    skipForArray = true;
                } else if (valueToCompare instanceof StringArrayPropertyValue) {
                    // case of client sending a StringArrayPropertyValue meaning IN filter
                    String[] enumStrValue = ((StringArrayPropertyValue) valueToCompare).getValue();
                    enumArray = new Role[enumStrValue.length];
                    for (int i = 0; i < enumStrValue.length; i++) {
                        enumArray[i] = Role.fromString(enumStrValue[i]);
                    }
                    skipForArray = true;
                } else if (valueToCompare instanceof Role) {
                    // A value that is already a Role is kept as is, so running this twice on the
                    // same filters is harmless.
                    enumType = (Role) valueToCompare;
                } else {
                    // illegal argument
                    LOGGER.debug("Illegal argument type for valueToCompare: the value has to be a string representation"
                            + " of Role enum, a StringPropertyValue (or a StringArrayPropertyValue) with the string(s)"
                            + " or the enum");
                    // Null reaches this branch, since instanceof is false for null.
                    throw new FoundationIllegalArgumentException("Illegal argument type for valueToCompare: the value"
                            + " has to be a string representation of Role enum, a StringPropertyValue (or a"
                            + " StringArrayPropertyValue) with the string(s) or the enum");
                }

                if (skipForArray) {
                    // The original field name is kept, with whatever case the caller used.
                    toAdd = new FieldFilterDefinition<>(filterDefinition.getFieldName(),
                            filterDefinition.getComparisonParameter(), enumArray);
                    fieldFilterIterator.remove();
                    toAddList.add(toAdd);
                } else {
                    toAdd = new FieldFilterDefinition<>(filterDefinition.getFieldName(),
                            filterDefinition.getComparisonParameter(), enumType);
                    // the filterDefinition in the iterator should then be removed and replaced with the filterDefinition
                    // on role Field
                    fieldFilterIterator.remove();
                    // since we are modifying the iterator, we cannot modify the pFieldFilterDefinitions at the same time
                    toAddList.add(toAdd);
                }
            }
        }
        // Appended after iteration so the loop never sees the filters it just built.
        pFieldFilterDefinitions.addAll(toAddList);
        return pFieldFilterDefinitions;
    }

}
