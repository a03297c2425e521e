package com.galdalor.portal.foundation.integration.persistence.hibernate.hql;

import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods working with Filter Definitions etc.
 */
final class DefinitionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefinitionUtils.class);

    /**
     * Private constructor as this is a utility class that will only hold static methods.
     */
    private DefinitionUtils() {
    }

    /*
    * Removes all null entries from the given filter definitions so that they
    * are not considered when building up the query.
    *
    * @param filterDefinitions The filter definitions to apply null filter to.
    */
    static void removeNullFilterDefinitions(final Collection<? extends FilterDefinition> filterDefinitions) {
        // Filters the collection in place, so callers see the nulls removed from the filter they
        // passed in. A null collection is left alone.
        CollectionUtils.filter(filterDefinitions, PredicateUtils.notNullPredicate());
    }

    /*
     * A sorter can have several sorterDefinitions. Only one sorter definition per field is kept.
     *
     * This method removes a sorter definition if there is an earlier one for the same field.
     *
     * @param sorterDefinitions The list of sorterDefinitions to search through.
     */
    static void removeDuplicateSorterDefinitions(final List<SorterDefinition> sorterDefinitions) {
        // A null or empty list has nothing to deduplicate and is left as it is.
        if (sorterDefinitions == null || sorterDefinitions.isEmpty()) {
            return;
        }
        final ListIterator<SorterDefinition> iterator = sorterDefinitions.listIterator();
        // Field names seen so far. Because the list is walked front to back, the first sorter for
        // a field wins and keeps its priority position.
        final Set<String> previousFieldNames = new HashSet<String>();
        while (iterator.hasNext()) {
            removeOrAddFieldName(iterator, previousFieldNames);
        }
    }

    /*
     * Removes the field name if it's already been seen before otherwise adds it. Compared to previous
     * field names in the set. This is used to determine if there are duplicates.
     */
    private static void removeOrAddFieldName(final ListIterator<SorterDefinition> fieldNameIterator,
            final Set<String> previousFieldNames) {
        final SorterDefinition sorterDefinition = fieldNameIterator.next();
        final String currentFieldName = sorterDefinition.getFieldName();
        // Sorters with a null or empty field name are never treated as duplicates and are always
        // kept.
        if (currentFieldName != null && !currentFieldName.isEmpty()) {
            if (!previousFieldNames.add(currentFieldName)) {
                // This field already has a sorter
                // Remove the sorter from the list
                LOGGER.debug("Removed duplicate sorter for {} field", currentFieldName);
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                fieldNameIterator.remove();
            }
        }
    }

}
