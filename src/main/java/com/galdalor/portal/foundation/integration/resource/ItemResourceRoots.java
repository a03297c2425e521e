/*
 * Builds the relative resource path of an item from a fixed prefix per item type, a context item
 * name and the item name. Both convenience overloads end in the three-argument form. Types with no
 * mapped prefix give null, not an exception.
 */
package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ItemType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ItemResourceRoots {

    /**
     * Filled once in the static block and never changed, so concurrent reads need no locking.
     */
    private static final Map<ItemType, String> ITEM_ROOTS;

    static {
        ITEM_ROOTS = new HashMap<>();
        ITEM_ROOTS.put(ItemType.PAGE, "static/pages/");
        ITEM_ROOTS.put(ItemType.CONTAINER, "static/containers/");
        ITEM_ROOTS.put(ItemType.WIDGET, "static/widgets/");
        ITEM_ROOTS.put(ItemType.TEMPLATE, "static/templates/");
        ITEM_ROOTS.put(ItemType.CONTENTTYPE, "static/contenttypes/");
        ITEM_ROOTS.put(ItemType.FEATURE, "static/features/");
    }

    public static String getItemRootPath(Item item) {
        return getItemRootPath(item.getItemType(), item.getName(), item.getContextItemName());
    }

    public static String getItemRootPath(ItemType itemType, String itemName) {
        // Always uses the host context name, the same value the three-argument form substitutes
        // for a blank context.
        return getItemRootPath(itemType, itemName, "[BBHOST]");
    }

    public static String getItemRootPath(ItemType itemType, String itemName,
            String contextItemName) {

        String itemTypeResourceRoot = ITEM_ROOTS.get(itemType);
        // Null, empty and whitespace-only context names all fall back to '[BBHOST]'.
        if (StringUtils.isBlank(contextItemName)) {
            contextItemName = "[BBHOST]";
        }

        // For example, PAGE, 'home' and a null context give 'static/pages/[BBHOST]/home'; a type
        // missing from the map gives null.
        return itemTypeResourceRoot != null ? itemTypeResourceRoot
                + contextItemName + "/" + itemName
                : null;
    }
}
