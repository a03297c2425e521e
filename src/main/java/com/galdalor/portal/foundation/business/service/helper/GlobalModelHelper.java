package com.galdalor.portal.foundation.business.service.helper;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;

import java.util.Collection;

/**
 * 
 * Customization of the {@link com.galdalor.portal.foundation.business.service.ItemHelper} service for the
 * {@link com.galdalor.portal.foundation.domain.conceptual.Item} entity.
 * 
 */
public interface GlobalModelHelper extends ItemHelper<Item> {
    /**
     * Hide the properties that have a read-only map bound.
     *
     * @param properties    all properties
     * @return  the properties without a read-only map
     */
    Collection<PropertyDefinition> getPropertiesWithoutReadOnlyMap(Collection<PropertyDefinition> properties);
}
