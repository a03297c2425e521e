package com.galdalor.portal.foundation.domain.model;

/**
 * The types of items known to the portal foundation. An item stores the constant's name as its
 * type (see {@link com.galdalor.portal.foundation.domain.conceptual.Item#getType()}).
 */
public enum ItemType {

    /**
     * Each constant name is its type name in upper case, so fromString resolves both the stored
     * constant name and the lower case name. A new constant whose names differ would not resolve
     * from stored types.
     */
    PORTALFOUNDATION("portalfoundation"),
    PORTAL("portal"),
    PAGE("page"),
    CONTAINER("container"),
    WIDGET("widget"),
    LINK("link"),
    TEMPLATE("template"),
    FEATURE("feature"),
    CONTENTTYPE("contenttype"),
    CONTENTREPOSITORY("contentrepository");

    private final String itemTypeName;

    private ItemType(final String pItemTypeName) {
        this.itemTypeName = pItemTypeName;
    }

    /**
     * @return the lower case name of the item type, as used in request parameters and file names
     */
    public String getItemTypeName() {
        return itemTypeName;
    }

    /**
     * Looks up an item type by its name, ignoring case.
     *
     * @param pItemType the name of the item type, for example "PAGE" or "page"
     * @return the item type, or null when the name is unknown
     */
    public static ItemType fromString(final String pItemType) {
        if (pItemType != null) {
            for (ItemType itemType : values()) {
                // Only the argument is trimmed, so " page " finds PAGE.
                if (itemType.itemTypeName.equalsIgnoreCase(pItemType.trim())) {
                    return itemType;
                }
            }
        }
        // Null and unknown names both give null, so callers must check the result.
        return null;
    }
}
