package com.galdalor.portal.foundation.business.service.resolvers;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Map;

/**
 * Interface for link resolving.
 */
public interface LinkResolver {

    /**
     * Resolve and merge a referenced link into a certain item.
     *
     * @param item whose link should be resolved
     * @return a map with the link name as key and the resolved link value
     */
    Map<String, Link> resolveReferencedLinks(Item item);
}
