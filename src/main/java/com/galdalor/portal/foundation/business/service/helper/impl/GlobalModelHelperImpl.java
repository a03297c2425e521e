/*
 * Adjusts how global model items are merged and cloned on top of the inherited item helper. Both
 * merge methods run the base step first and then patch the destination. mergeItem stamps each
 * target property with the source item's name. For an instantiated source whose extended item is
 * missing or has no page id, it also clears the manageable flag on every target property and item
 * tag. Cloned property definitions keep the original id, and a separate filter drops properties
 * bound to a read-only map.
 */
package com.galdalor.portal.foundation.business.service.helper.impl;

import com.galdalor.portal.foundation.business.service.helper.GlobalModelHelper;
import com.galdalor.portal.foundation.business.service.impl.ItemHelperImpl;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.Page;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 
 * Customization of the {@link ItemHelperImpl} service for the {@link Item} entity.
 * 
 */
@Service("globalModelHelper")
public class GlobalModelHelperImpl extends ItemHelperImpl<Item> implements GlobalModelHelper {

    /**
     * {@inheritDoc}
     */
    @Override
    public void mergeItem(final Item pTargetItem, final Item pSourceItem, final Item pCustomizedItem) {
        // Every step below edits the target left by the base merge, so the base call has to come
        // first.
        super.mergeItem(pTargetItem, pSourceItem, pCustomizedItem);
        // set the source item name as item_name of the target's properties
        for (final PropertyDefinition def : pSourceItem.getPropertyDefinitions().values()) {
            // Each source property is looked up on the target by name; e.g. a source item "header"
            // with properties "title" and "color" gives both target properties the item name
            // "header".
            pTargetItem.getPropertyDefinition(def.getName()).setItemName(pSourceItem.getName());
        }

        // clear manageable flags for instantiated items whose extended item has no page
        if (State.INSTANTIATED.equals(pSourceItem.getState())
            && (pSourceItem.getExtendedItem() == null || pSourceItem.getExtendedItem().getPageId() == null)) {

            // The values are only used for their names; each definition is fetched from the target
            // again and its flag set to null, not false.
            for (final PropertyDefinition def : pTargetItem.getPropertyDefinitions().values()) {
                pTargetItem.getPropertyDefinition(def.getName()).setManageable(null);
            }

            // Item tags get the same null flag as the properties.
            for (final ItemTag itemTag : pTargetItem.getItemTags()) {
                itemTag.setManageable(null);
            }
        }
    }

    @Override
    protected PropertyDefinition clonePropertyDefinition(final PropertyDefinition propertyDefinition) {
        // The base clone is kept, and only its id is replaced with the original's id.
        final PropertyDefinition clonedPD = super.clonePropertyDefinition(propertyDefinition);
        clonedPD.setId(propertyDefinition.getId());
        return clonedPD;
    }

    @Override
    public Collection<PropertyDefinition> getPropertiesWithoutReadOnlyMap(Collection<PropertyDefinition> properties) {
        // A capacity of twice the input size leaves room for every property. Being a set, the
        // result drops properties that compare equal and does not keep input order. An empty input
        // gives an empty set.
        Set<PropertyDefinition> propertiesWithoutSecurity = new HashSet<>(properties.size() * 2);
        for(final PropertyDefinition property : properties) {
            if(property.getReadOnlyMap() == null) {
                propertiesWithoutSecurity.add(property);
            }
        }
        return propertiesWithoutSecurity;
    }

    @Override
    protected Item mergeItemAttributes(final Item pDestinationItem, final Item pSourceItem, final Item pTargetItem) {
        final Item mergeResult = super.mergeItemAttributes(pDestinationItem, pSourceItem, pTargetItem);

        final Item extendedItem = pSourceItem.getExtendedItem();
        if (extendedItem != null) {
            // only the name of the extended item is kept
            pDestinationItem.setExtendedItemName(extendedItem.getName());
        }

        if (pSourceItem.getPageId() != null) {
            pDestinationItem.getItemMetaData().addPageId(pSourceItem.getPageId());
        }

        // update the manageable value
        if (pDestinationItem.getManageable() != null && State.INSTANTIATED.equals(pSourceItem.getState())) {
            if (pDestinationItem instanceof Page) {
                pDestinationItem.setManageable(null);
            } else {
                pDestinationItem.setManageable(Boolean.TRUE);
            }
        }
        
        // The hidden flag is always copied from the source, so false overwrites true too.
        pDestinationItem.setHidden(pSourceItem.isHidden());
        return mergeResult;
    }
}
