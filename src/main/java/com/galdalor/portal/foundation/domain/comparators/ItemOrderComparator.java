/*
 * Orders items ascending by their numeric order property, through a single shared INSTANCE. A
 * missing, null or unparseable order falls back to -5.0. For example, orders 1.0, missing and
 * -10.0 sort as -10.0, missing, 1.0.
 */
package com.galdalor.portal.foundation.domain.comparators;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.Comparator;

public final class ItemOrderComparator implements Comparator<Item> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemOrderComparator.class);
    public static final ItemOrderComparator INSTANCE = new ItemOrderComparator();
    private static final Double DEFAULT_ORDER = -5.0;

    private ItemOrderComparator() {
    }

    @Override
    public int compare(final Item item1, final Item item2) {
        BasePropertyValue<Double> value1 = item1.getOrder();
        BasePropertyValue<Double> value2 = item2.getOrder();

        //Get Double values, falling back to the default order
        Double order1 = getDoubleValue(value1);
        Double order2 = getDoubleValue(value2);

        // Double.compareTo gives a total order: NaN sorts after every number, and -0.0 before 0.0.
        return order1.compareTo(order2);
    }

    /**
     * If getValue throws NumberFormatException, the assignment never happens, so value is still
     * DEFAULT_ORDER when the catch logs at debug level and returns.
     */
    public Double getDoubleValue(final BasePropertyValue<Double> propertyValue) {
        Double value = DEFAULT_ORDER;
        if (propertyValue != null) {
            try {
                value = propertyValue.getValue();
                if (value == null) {
                    value = DEFAULT_ORDER;
                }
            } catch (NumberFormatException e) {
                LOGGER.debug("Incorrect value for 'order' property: '{}' , type: '{}'", propertyValue.getInternalValue(), propertyValue.getType());
            }
        }
        return value;
    }
}
