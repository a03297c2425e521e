package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * A utility class to help map an Item to its static resource location.
 */
public class ItemResourceRoots {

    /* First directory in the catalog. It identifies the type of items in the catalog. */
    private static final String SERVER_CATALOG_PREFIX = "static/items/";

    /**
     * Private so the class is only used through its static method.
     */
    private ItemResourceRoots() {
        /* hiding the constructor from this utility class */
    }

    /**
     * Locate the item root path for the specified item. Each item in the catalog has
     * its own root directory under the catalog prefix.
     *
     * @param item the item to find a root directory for in the catalog
     * @return the item's root catalog directory path
     */
    public static String getItemRootPath(Item item) {
        // No separator is added, so an item named "foo" maps to "static/items/foo"; a null item
        // throws before any lookup.
        return SERVER_CATALOG_PREFIX + item.getName();
    }

}
