package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;

/**
 * Duplicates an item, with the tree below it, into a target container.
 *
 * @param <T> the type of the item it duplicates
 */
public interface ItemTreeReplicatorProcess<T extends Item> {

    /**
     * Duplicates the source item into the target.
     *
     * @param source the item to duplicate
     * @param target the container the duplicate goes into
     * @param includeSource true to duplicate the source itself, false to duplicate only its children
     * @return the duplicate, or null when the source itself was not duplicated
     * @throws FoundationException thrown by the service layer
     */
    T duplicateItem(T source, BaseContainer target, Boolean includeSource) throws FoundationException;
}
