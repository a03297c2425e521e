/*
 * Implemented by ItemDeltaCreatorImpl, which strips properties an item shares with its extended
 * item.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface ItemDeltaCreator {

    void cleanProperties(Item item);
}
