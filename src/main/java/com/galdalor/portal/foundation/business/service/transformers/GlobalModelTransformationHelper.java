/*
 * Declares two ways to get a global-model cache entity typed to the root item. One takes only a
 * cache time. The other also takes a flag for retrieving metadata. Both may throw
 * ItemNotFoundException.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface GlobalModelTransformationHelper {

    <T extends Item> GlobalModelCacheEntity<T> getGlobalModelCacheEntity(T rootItem, int cacheTime) throws ItemNotFoundException;

    <T extends Item> GlobalModelCacheEntity<T> createGlobalModelCacheEntity(T rootItem, int cacheTime, boolean retrieveMetadata)
            throws ItemNotFoundException;
}
