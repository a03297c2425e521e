package com.galdalor.portal.foundation.business.service.resolvers;

import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Interface for item resolving.
 *
 */
public interface CSContentResolver {

    /**
     * resolve an merge content with the given item.
     *
     * @param item to resolve the content for
     */
    void resolveAndMergeContent(Item item);
}
