package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.portal.foundation.integration.resource.impl.BundledItem;

/**
 * Interface for the import resources process of a bundle.
 */
public interface ImportBundle extends Bundle {

    /**
     * @param bundledItem the bundled item
     */
    void setBundledItem(BundledItem bundledItem);

    /**
     * Return the bundled item.
     * @return the item
     */
    BundledItem getBundledItem();
}
