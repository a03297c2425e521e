package com.galdalor.portal.foundation.util;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;

import java.util.HashMap;

/**
 * Utility methods used by the Portal Manager
 */
public final class PortalManagerUtils {
    private static final String TYPE_FILTER_DEF = "type";

    public static final Sorter DEFAULT_SORTER = new Sorter();
    /**
     * Both default filters start at offset 0 with a limit of 10000 and differ only in the type
     * value they match.
     */
    public static final Filter DEFAULT_WIDGET_FILTER = new Filter(0, 10000);
    public static final Filter DEFAULT_CONTAINER_FILTER = new Filter(0, 10000);

    static {
        DEFAULT_WIDGET_FILTER.addFilterDefinition(new FieldFilterDefinition(TYPE_FILTER_DEF, FilterDefinition.ComparisonParameter.EQUALS, "WIDGET"));
        DEFAULT_CONTAINER_FILTER.addFilterDefinition(new FieldFilterDefinition(TYPE_FILTER_DEF, FilterDefinition.ComparisonParameter.EQUALS, "CONTAINER"));
    }

        /**
         * Add a property to an item as a String
         *
         * @param pItem Item to add property to
         * @param pPropertyName Name of property
         * @param pPropertyValue String value of property
         */
        public static void setProperty(Item pItem, String pPropertyName, String pPropertyValue) {
            setProperty(pItem, pPropertyName, pPropertyValue, null);
        }

        /**
         * Add a property to an item as a String and set the type of the property value
         *
         * @param pItem Item to add property to
         * @param pPropertyName Name of property
         * @param pPropertyValue String value of property
         * @param pPropertyType The property type to set, or null to leave it unset
         */
        public static void setProperty(Item pItem, String pPropertyName, String pPropertyValue, String pPropertyType) {
            // Items may arrive with no definition map; one is created first so setProperty below
            // has somewhere to store the value.
            if (pItem.getPropertyDefinitions() == null) {
                pItem.setPropertyDefinitions(new HashMap<String, PropertyDefinition>());
            }
            final StringPropertyValue stringPropertyValue = new StringPropertyValue(pPropertyValue);
            // A null type leaves the value's type as StringPropertyValue sets it by default.
            if (pPropertyType != null) {
                stringPropertyValue.setType(pPropertyType);
            }
            // A new PropertyDefinition is built on every call, so setting the same name twice goes
            // through Item.setProperty again with the later value.
            pItem.setProperty(new PropertyDefinition(pPropertyName, stringPropertyValue));
        }

        /**
         * Add a property to an item as a String reference
         *
         * @param pItem Item to add property to
         * @param pPropertyName Name of property
         * @param pPropertyValue String value of property
         */
        public static void setPropertyRef(Item pItem, String pPropertyName, String pPropertyValue) {
            // Same as setProperty but the value is typed "uuidRef", so it is stored as a reference
            // to another item rather than plain text.
            PortalManagerUtils.setProperty(pItem, pPropertyName, pPropertyValue, "uuidRef");
        }

    private PortalManagerUtils() {
        //Utility class so no instantiation
    }
}
