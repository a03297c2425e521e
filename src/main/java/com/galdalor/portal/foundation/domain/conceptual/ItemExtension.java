package com.galdalor.portal.foundation.domain.conceptual;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the context name and item name of an item.
 */
public final class ItemExtension {
    /**
     * For catalog items this is always the literal "[BBHOST]", otherwise the item's own context
     * name.
     */
    private String contextName;
    private String itemName;

    /**
     * Convenient constructor
     * 
     * @param item item for which to create the ItemExtension
     */
    public ItemExtension(Item item) {
        // Catalog items get a fixed host context, and their bracketed name has the outer brackets
        // removed, so "[abc]" becomes "abc".
        if (item.isPortalCatalogItem()) {
            contextName = "[BBHOST]";
            // Strip "[" and "]" from item id
            itemName = StringUtils.strip(StringUtils.strip(item.getExtendedItemName(), "["), "]");
        } else {
            // Both names are copied as they are, without any stripping.
            contextName = item.getContextItemName();
            itemName = item.getExtendedItemName();
        }
    }

    public String getContextName() {
        return contextName;
    }

    public String getItemName() {
        return itemName;
    }
}
