/*
 * Chains item comparators so that each sorter definition breaks the ties left by the one before
 * it. fromSorters builds the chain from the end of the list backwards, choosing a property-based
 * or field-based comparator for each definition. compare runs its own comparison, flips the sign
 * for a descending sorter, and hands over to the next comparator only on a zero result. Each link
 * in the chain applies its own direction.
 */
package com.galdalor.portal.foundation.domain.comparators;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.PropertySorterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

import java.util.Comparator;
import java.util.List;

public abstract class AbstractCompositeItemComparator implements Comparator<Item> {

    protected final AbstractCompositeItemComparator nextComparator;
    protected final SorterDefinition sorter;

    public AbstractCompositeItemComparator(AbstractCompositeItemComparator nextComparator, SorterDefinition sorter) {
        this.nextComparator = nextComparator;
        this.sorter = sorter;
    }

    /**
     * Subclasses return an ascending result. compare applies the direction.
     */
    protected abstract int compareInternal(final Item first, final Item second);

    @Override
    public final int compare(final Item first, final Item second) {
        int result = compareInternal(first, second);
        // Negating before the tie check keeps zero as zero, so a descending sorter still passes
        // ties on to the next link.
        if (sorter.getSortingParameter().equals(SorterDefinition.SortingParameter.DESC)) {
            result = -result;
        }
        if (result == 0 && nextComparator != null) {
            result = nextComparator.compare(first, second);
        }
        return result;
    }

    /**
     * For sorters [A, B, C], C is built first with no successor, then B pointing to C, then A
     * pointing to B. The returned A compares by A, then B, then C. An empty list throws
     * IndexOutOfBoundsException at sorters.get(-1).
     */
    public static AbstractCompositeItemComparator fromSorters(final List<SorterDefinition> sorters) {
        AbstractCompositeItemComparator current = null;
        AbstractCompositeItemComparator next = fromSorter(current, sorters.get(sorters.size() - 1));
        for (int i = sorters.size() - 2; i >= 0; --i) {
            current = next;
            next = fromSorter(current, sorters.get(i));
        }
        return next;
    }

    private static AbstractCompositeItemComparator fromSorter(final AbstractCompositeItemComparator current,
                                                              final SorterDefinition sorter) {
        // A PropertySorterDefinition becomes a PropertyComparator, and any other definition
        // becomes a FieldComparator.
        if (sorter instanceof PropertySorterDefinition) {
            return new PropertyComparator(current, (PropertySorterDefinition) sorter);
        }
        return new FieldComparator(current, sorter);
    }

}
