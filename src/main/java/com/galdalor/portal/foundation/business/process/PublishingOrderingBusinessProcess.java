package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

/**
 * Process orchestrating; determine the publish order of items.
 */
public interface PublishingOrderingBusinessProcess {

    /**
     * Determine the publish order of given itemrefs
     * @param itemRefs top level itemrefs
     * @return itemrefs for which the publish order has been determined
     */
    public ItemRefs determinePublishOrder(final ItemRefs itemRefs);
}
