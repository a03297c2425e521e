package com.galdalor.portal.foundation.domain.model;

/**
 * Contains data about the virtual extension.
 */
public class VirtualExtensionData {
    private final String extendedItemName;
    private final String rootItemName;
    private final String contextItemName;

    /**
     * Creates the virtual extension data.
     *
     * @param pContextItemName the context item name.
     * @param pExtendedItemName the extended item name.
     * @param pRootItemName the root item name.
     */
    public VirtualExtensionData(String pContextItemName, String pExtendedItemName, String pRootItemName) {
        this.extendedItemName = pExtendedItemName;
        this.rootItemName = pRootItemName;
        this.contextItemName = pContextItemName;
    }

    /**
     * @return the extended item name.
     */
    public String getExtendedItemName() {
        return this.extendedItemName;
    }

    /**
     * @return the root item name.
     */
    public String getPageName() {
        return this.rootItemName;
    }

	/**
	 * @return the context item name.
	 */
	public String getContextItemName() {
		return contextItemName;
	}
}
