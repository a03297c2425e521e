/*
 * Holds where an item sits: an integer area and a double order, parsed from raw property strings
 * by the static factory. Empty or non-numeric values fall back to 0, and non-numeric ones also log
 * a warning naming the property and the item. Equality and hashing use only area and order, so two
 * items with different names at the same spot compare equal.
 */
package com.galdalor.portal.orchestrator.business.process.importexport.domain;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.StringUtils;

public class ItemPlacement {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ItemPlacement.class);
    private String itemName;
    private int area;
    private double order;

    private ItemPlacement(String pItemName, int pArea, double pOrder) {
        itemName = pItemName;
        area = pArea;
        order = pOrder;
    }

    /**
     * Sole way to build an instance, since the constructor is private; for example area "2" and
     * order "1.5" give area 2 and order 1.5, while area "x" logs a warning and gives area 0.
     */
    public static ItemPlacement of(String name, String areaPropertyValue, String orderPropertyValue) {
        int area = getArea(name, areaPropertyValue);
        double order = getOrder(name, orderPropertyValue);
        return new ItemPlacement(name, area, order);
    }

    private static double getOrder(String name, String orderPropertyValue) {
        double order;
        // Both null and "" count as empty here, so a missing order becomes 0 without any warning.
        if (StringUtils.isEmpty(orderPropertyValue)) {
            order = 0;
        } else {
            try {
                // Accepts any form Double.parseDouble accepts, so "1e2" yields 100.0 rather than
                // falling back to 0.
                order = Double.parseDouble(orderPropertyValue);
            } catch (NumberFormatException nfe) {
                LOGGER.warn(LogEvents.WARN.PROPERTY_IS_NOT_A_NUMBER, "order", name);
                order = 0;
            }
        }
        return order;
    }

    private static int getArea(String name, String areaPropertyValue) {
        int area;
        if (StringUtils.isEmpty(areaPropertyValue)) {
            area = 0;
        } else {
            try {
                // Decimal text such as "1.5" is rejected by parseInt, so it becomes area 0 with a
                // warning instead of being rounded.
                area = Integer.parseInt(areaPropertyValue);
            } catch (NumberFormatException nfe) {
                LOGGER.warn(LogEvents.WARN.PROPERTY_IS_NOT_A_NUMBER, "area", name);
                area = 0;
            }
        }
        return area;
    }

    public int getArea() {
        return area;
    }

    public double getOrder() {
        return order;
    }

    public String getItemName() {
        return itemName;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ItemPlacement that = (ItemPlacement) o;

        return new EqualsBuilder()
                .append(area, that.area)
                .append(order, that.order)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(area)
                .append(order)
                .toHashCode();
    }
}
