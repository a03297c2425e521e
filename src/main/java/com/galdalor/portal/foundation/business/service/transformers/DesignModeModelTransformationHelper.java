/*
 * Declares one transformation on the root of an item tree that keeps the item's type and may throw
 * ItemNotFoundException.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface DesignModeModelTransformationHelper {

    <T extends Item> T transform(T rootItem) throws ItemNotFoundException;
}
