package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;

/**
 * Holds information about a bundled item.
 *
 * Bundled items hold resources to be imported as well. These resources belong to a bundle
 * directory, which is an item root path, i.e. it starts with the item folder.
 *
 */
public final class BundledItem {

    private final Item item;
    private final String importLocation;

    /**
     * The import location is derived once from the item's root path and does not follow later item
     * changes.
     */
    public BundledItem(Item item) {
        this.item = item;
        this.importLocation = ItemResourceRoots.getItemRootPath(item);
    }

    /**
     * Give access to the bundled item.
     *
     * @return the bundled item.
     */
    public Item getItem() {
        return item;
    }

    /**
     * CS bundle import location
     *
     * @return the path to bundle import location
     */
    public String getImportLocation() {
        return importLocation;
    }
}
