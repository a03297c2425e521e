/*
 * Declares item transformation in two overloads, the second adding an integer level; both take a
 * replace flag, keep the item type and may throw ItemNotFoundException.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface TransformationHelper {

    <T extends Item> T transform(T item, boolean replace) throws ItemNotFoundException;

    <T extends Item> T transform(T item, boolean replace, int level) throws ItemNotFoundException;
}
