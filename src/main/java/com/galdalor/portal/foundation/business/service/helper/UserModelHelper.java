package com.galdalor.portal.foundation.business.service.helper;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Customization of the {@link com.galdalor.portal.foundation.business.service.ItemHelper} service for the
 * {@link com.galdalor.portal.foundation.domain.conceptual.Item} entity of an user
 * 
 */
public interface UserModelHelper extends ItemHelper<Item> {
}
