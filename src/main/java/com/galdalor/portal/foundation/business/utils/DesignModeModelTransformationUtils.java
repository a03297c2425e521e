package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.domain.model.VirtualExtensionData;

/**
 * Utility class for design mode model transformation
 * <p/>
 */
public final class DesignModeModelTransformationUtils {

    /** key for extended item name parameter : {@value} **/
    public static final String EXTENDED_ITEM_NAME = "extendedItemName";

    /** key for extended page name parameter : {@value} **/
    public static final String PAGE_NAME = "pageName";

    /** key for isFromMasterPage parameter : {@value} **/
    public static final String IS_FROM_MASTERPAGE = "isFromMasterPage";

    /** private Separator placed between item name and page name while in design mode : {@value} **/
    private static final String ITEM_NAME_SEPARATOR = "~";

    /** Private constructor for utility class. */
    private DesignModeModelTransformationUtils() {
    }

    /**
     * Transform the extended item name into a new item name which includes the extended page name (thus creating a
     * VirtualExtension), while in design mode.
     * <p/>
     * To update a virtual extension item just to match the existing naming conventions
     * 
     * @param extendedItemName
     *            - Original item name to be extended
     * @param pageName
     *            - Page name to create the virtual extension
     * @return Extension item name
     */
    public static String createItemNameForExtension(final String extendedItemName, final String pageName) {
        StringBuilder newItemName = new StringBuilder();
        // The result is "extendedItemName~pageName"; for example "header" and "home" give
        // "header~home", which parseItemNameOfExtension splits back into its two parts.
        newItemName.append(extendedItemName).append(ITEM_NAME_SEPARATOR).append(pageName);
        return newItemName.toString();
    }

    /**
     * Interpret the item name of a virtual extension while in design-mode, returning an instance of
     * {@link VirtualExtensionData}.
     * <p/>
     * If calling split() on the item name does not produce exactly two elements, null is returned.
     * 
     * @param contextItemName
     *            The context/master item name to be set in VirtualExtensionData
     *            <p/>
     * @param itemName
     *            the item name to be interpret
     * 
     * @return The virtual extension data.
     */
    public static VirtualExtensionData parseItemNameOfExtension(final String contextItemName, final String itemName) {
        VirtualExtensionData virtualExtensionData = null;
        String[] values;
        // split takes a regex, but "~" has no special meaning there. Names already holding "~"
        // yield more than two parts and so give null. A trailing "~" gives one part, since split
        // drops trailing empty strings.
        values = itemName.split(ITEM_NAME_SEPARATOR);
        // Only an exact name~page pair is read as a virtual extension; any other item name returns
        // null rather than throwing.
        if (values.length == 2) {
            virtualExtensionData = new VirtualExtensionData(contextItemName, values[0], values[1]);
        }
        return virtualExtensionData;
    }

}
