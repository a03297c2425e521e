/*
 * Compares two items by the typed value of the item property named in the sorter, ordering null
 * values first.
 */
package com.galdalor.portal.foundation.domain.comparators;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;

import org.apache.commons.lang3.ObjectUtils;

public class PropertyComparator extends AbstractCompositeItemComparator {

    public PropertyComparator(final AbstractCompositeItemComparator nextComparator, final PropertySorterDefinition sorter) {
        super(nextComparator, sorter);
    }

    @Override
    protected int compareInternal(final Item first, final Item second) {
        // The property value must be Comparable. Any other type fails this cast with
        // ClassCastException.
        final Comparable<?> firstValue = (Comparable) first.getProperty(sorter.getFieldName()).getValue();
        final Comparable<?> secondValue = (Comparable) second.getProperty(sorter.getFieldName()).getValue();
        return ObjectUtils.compare((Comparable) firstValue, (Comparable) secondValue);
    }

}
