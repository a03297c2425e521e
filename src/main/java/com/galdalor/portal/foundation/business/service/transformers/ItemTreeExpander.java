/*
 * Implemented by ItemTreeExpanderImpl, which loads container children into the same item.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface ItemTreeExpander {

    <T extends Item> T expandTree(T item);
}
