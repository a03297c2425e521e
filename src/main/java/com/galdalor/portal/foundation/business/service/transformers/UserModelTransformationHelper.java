/*
 * Declares turning a cached global-model entity into an item of the entity's type parameter, which
 * may throw ItemNotFoundException.
 */
package com.galdalor.portal.foundation.business.service.transformers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;

public interface UserModelTransformationHelper {

    <T extends Item> T transformUserModel(GlobalModelCacheEntity<T> globalModelCacheEntity) throws ItemNotFoundException;
}
