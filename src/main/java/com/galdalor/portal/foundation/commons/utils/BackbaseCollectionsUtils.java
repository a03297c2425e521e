package com.galdalor.portal.foundation.commons.utils;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import java.util.Comparator;
import java.util.List;

/**
 * Utility class which does the re-ordering of some collections.
 *
 *
 */
public final class BackbaseCollectionsUtils {

    /**
     * Private BackbaseCollectionsUtils constructor.
     */
    private BackbaseCollectionsUtils() {
        // No Action
    }

    /**
     * Assuming that in the list pSortedList, already exist order between all elements except the last,
     * we've to order the last element in this list.<br/>
     *
     * @param <T> type of list contents
     * @param pSortedList a list with the last element not ordered.
     * @param pComparator the comparator which specifies the order of the elements
     */
    public static <T> void orderLastElement(List<T> pSortedList, Comparator<T> pComparator) {
        // The comparator is checked first, so a null comparator fails even when the list is null
        // or has one element.
        if (pComparator == null) {
            throw new FoundationRuntimeException("Comparator cannot be null");
        }
        if (pSortedList != null) {
            // One insertion-sort pass: the last element is moved left while it is smaller than its
            // neighbour, e.g. [1,3,5,2] becomes [1,2,3,5]. Equal elements stop the pass, so ties
            // keep their order.
            for (int elementIndex = pSortedList.size() - 1;
                elementIndex > 0 && pComparator.compare(pSortedList.get(elementIndex), pSortedList.get(
                        elementIndex - 1)) < 0; elementIndex--) {
                T temp = pSortedList.get(elementIndex);
                pSortedList.set(elementIndex, pSortedList.get(elementIndex - 1));
                pSortedList.set(elementIndex - 1, temp);
            }
        }
    }
}
