/*
 * Orders items by the text of their "area" property. Textual order means "10" sorts before "9".
 * The single shared INSTANCE is the only way to get one.
 */
package com.galdalor.portal.foundation.domain.comparators;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.Comparator;

public final class ItemAreaComparator implements Comparator<Item> {

    /**
     * Used when an item has no area property or its internal value is null. Because '-' sorts
     * before digits, "-1" comes before "0".
     */
    private static final String DEFAULT_AREA = "-1";
    public static final ItemAreaComparator INSTANCE = new ItemAreaComparator();

    private ItemAreaComparator() {
    }

    @Override
    public int compare(final Item item1, final Item item2) {
        final String area1 = getArea(item1);
        final String area2 = getArea(item2);

        return area1.compareTo(area2);
    }

    /**
     * Reads the raw internal string, not a typed value, so numbers are compared character by
     * character.
     */
    public static String getArea(final Item item) {
        String area = DEFAULT_AREA;
        BasePropertyValue areaProperty = item.getProperty("area");
        if (areaProperty != null && areaProperty.getInternalValue() != null) {
            area = areaProperty.getInternalValue();
        }
        return area;

    }

}
