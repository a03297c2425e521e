/*
 * Reduces an item tree to its differences from the items it extends. cleanProperties starts a
 * visitor walk over the tree. For each item with a non-blank extended item name, the extended item
 * is loaded untransformed through ItemBusinessService and the item's state is cleared. Property
 * definitions whose values equal the extended item's are then removed, and if the templates also
 * match, the template becomes the empty template. Containers pass the visitor to their children. A
 * missing extended item stops the walk with an unchecked exception.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.transformers.ItemDeltaCreator;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Template;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("itemDeltaCreator")
public class ItemDeltaCreatorImpl extends VisitorAdapter implements Visitor, ItemDeltaCreator {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemDeltaCreator.class);

    private final ItemBusinessService itemBusinessService;

    @Autowired
    public ItemDeltaCreatorImpl(ItemBusinessService itemBusinessService) {
        this.itemBusinessService = itemBusinessService;
    }

    @Override
    public void cleanProperties(Item item) {
        LOGGER.debug("cleanProperties({})", item.getName());
        item.visit(this);
    }

    @Override
    public void visitItem(Item item) {
        LOGGER.debug("visitItem({})", item.getName());
        // Items that extend nothing keep all their properties, their state and their template.
        if (StringUtils.isBlank(item.getExtendedItemName())) {
            return;
        }
        // This requires getExtendedItem to be set whenever the name is non-blank, because its name
        // is read without a null check; the refreshed name is what the lookup uses.
        item.setExtendedItemName(item.getExtendedItem().getName());
        Item extendedItem;
        try {
            // The extended item is fetched under the fixed context string shown, and its
            // untransformed copy is the baseline deltas are measured against.
            extendedItem = itemBusinessService.getUntransformedItem("[BBHOST]", item.getExtendedItemName());
            // State is cleared only after the lookup succeeds, so a failed lookup leaves the
            // item's state as it was.
            item.setState(null);
            setToDelta(extendedItem, item);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(LogEvents.WARN.EXTENDED_NOT_FOUND_FOR_DELTA, item.getExtendedItemName(), item.getName());
            // The exception is unchecked, so one missing extended item ends the whole walk,
            // including any siblings not yet visited.
            throw new FoundationRuntimeException("Extended item not found during delta creation for [" + item.getName() + "]", e);
        }
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        LOGGER.debug("visitBaseContainer({})", baseContainer.getName());
        for (Item child : baseContainer.getChildren()) {
            child.visit(this);
        }
    }

    private void setToDelta(Item extendedItem, Item item) {
        LOGGER.debug("setToDelta({},{})", extendedItem.getName(), item.getName());
        // Matching keys are collected first and removed afterwards, so the property map is not
        // changed while its key set is being iterated.
        List<String> nonDeltaKeys = getMatchingProperties(extendedItem, item);

        for (String key : nonDeltaKeys) {
            item.getPropertyDefinitions().remove(key);
        }

        // When both templates are null or have the same name, the empty template is set.
        if (!templateIsDifferent(extendedItem, item)) {
            LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "template", extendedItem.getName());
            item.setTemplate(Template.EMPTY_TEMPLATE);
        }
    }

    private List<String> getMatchingProperties(Item extendedItem, Item item) {
        LOGGER.debug("getMatchingProperties({},{})", extendedItem.getName(), item.getName());
        List<String> nonDeltaKeys = new ArrayList<>();
        for (String propertyName : item.getPropertyDefinitions().keySet()) {
            PropertyDefinition extendedDef = extendedItem.getPropertyDefinitions().get(propertyName);
            PropertyDefinition itemDef = item.getPropertyDefinitions().get(propertyName);
            // A property stays as a delta when it is marked for deletion, absent on the extended
            // item, or different in value; for example, "red" on both sides is removed, while
            // "blue" over "red" is kept.
            if (itemDef != null && extendedDef != null && !itemDef.isMarkedForDeletion() && isSamePropertyValue(extendedDef, itemDef)) {
                nonDeltaKeys.add(propertyName);
            }
        }
        return nonDeltaKeys;
    }

    private boolean isSamePropertyValue(PropertyDefinition extendedDef, PropertyDefinition itemDef) {
        LOGGER.debug("isSamePropertyValue({})", extendedDef.getName());
        // Compares in two layers, first the value wrapper and then the raw value inside it; at
        // each layer null matches only null, and raw values are compared with equals.
        if (extendedDef.getValue() == null) {
            return itemDef.getValue() == null;
        } else if (itemDef.getValue() == null) {
            return false;
        } else if (extendedDef.getValue().getValue() == null) {
            return itemDef.getValue().getValue() == null;
        } else {
            return extendedDef.getValue().getValue().equals(itemDef.getValue().getValue());
        }
    }


    /**
     * Templates are compared by name only: null on both sides counts as equal, and null on one
     * side counts as different. A template on the original must have a non-null name.
     */
    private boolean templateIsDifferent(Item original, Item updated) {
        if (original.getTemplate() == null) {
            return updated.getTemplate() != null;
        } else {
            return updated.getTemplate() == null || !original.getTemplate().getName().equals(updated.getTemplate().getName());
        }
    }
}
