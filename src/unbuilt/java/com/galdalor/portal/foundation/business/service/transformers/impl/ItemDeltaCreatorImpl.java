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

/**
 * ItemDeltaCreatorImpl to create Deltas from items.
 * <p/>
 * If an item is the same as it's extended item, no delta is needed and it will just reference
 * it's master item for it's info.
 */
@Service("itemDeltaCreator")
public class ItemDeltaCreatorImpl extends VisitorAdapter implements Visitor, ItemDeltaCreator {

    private static final StrictLogger LOGGER;

    static {
        LOGGER = LoggerFactory.PS.logger(ItemDeltaCreator.class);
    }

    private final ItemBusinessService itemBusinessService;

    @Autowired
    public ItemDeltaCreatorImpl(ItemBusinessService itemBusinessService) {
        this.itemBusinessService = itemBusinessService;
    }


    /**
     * Clean the items tree recursively for a particular Item.
     * Extended items are included in the item passed.
     *
     * @param item Item to visit and compare to it's extended item.
     */
    @Override
    public void cleanProperties(Item item) {
        LOGGER.debug("cleanProperties({})", item.getName());

        item.visit(this);
    }

    /**
     * Calls setToDelta for a given item and it's extended item.
     *
     * @param item the item coming from the admin.
     */
    @Override
    public void visitItem(Item item) {
        LOGGER.debug("visitItem({})", item.getName());

        // Items that extend nothing have nothing to compare against and are left whole.
        if (StringUtils.isBlank(item.getExtendedItemName())) {
            return;
        }

        // The extended item name is refreshed from the extended item object before lookup, so that
        // object must be non-null once a name is present.
        item.setExtendedItemName(item.getExtendedItem().getName());

        try {
            // A missing extended item aborts delta creation with a runtime exception instead of
            // silently keeping the full item.
            final Item extendedItem = itemBusinessService.getUntransformedItem("[BBHOST]",
                    item.getExtendedItemName());
            // State is cleared only when an extended item was found to compare against.
            item.setState(null);
            setToDelta(extendedItem, item);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(LogEvents.WARN.EXTENDED_NOT_FOUND_FOR_DELTA, item.getExtendedItemName(), item.getName());
            throw new FoundationRuntimeException(
                    "Extended item not found during delta creation for [" + item.getName() + "]", e);
        }
    }

    /**
     * Visits every child and calls them to compare themselves against
     * their extended items.
     *
     * @param baseContainer the parent of some items.
     */
    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        LOGGER.debug("visitBaseContainer({})", baseContainer.getName());

        for (final Item child : baseContainer.getChildren()) {
            child.visit(this);
        }
    }

    /**
     * Compares an extended item against the one created from the admin module.
     * If there are not differences in PropertyDefinitions and templates,
     * take out the properties to make it a delta.
     *
     * @param extendedItem the extended item, the one coming from the DB.
     * @param item         the one to compare against the extended item.
     */
    private void setToDelta(Item extendedItem, Item item) {
        LOGGER.debug("setToDelta({},{})", extendedItem.getName(), item.getName());

        final List<String> nonDeltaKeys = getMatchingProperties(extendedItem, item);

        // Properties whose values equal the extended item's are removed, so only differing or
        // deleted properties remain as the delta.
        for (String key : nonDeltaKeys) {
            item.getPropertyDefinitions().remove(key);
        }
        // The template is replaced with the empty template when this check returns false: when both
        // templates are null or the names match.
        if (!templateIsDifferent(extendedItem, item)) {
            String template = "template";
            LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", template,
                    extendedItem.getName());
            item.setTemplate(Template.EMPTY_TEMPLATE);
        }
    }

    /**
     * Get keys of matching PropertyDefinitions.
     *
     * @param extendedItem the extended item, the one coming from the DB.
     * @param item         the one to compare against the extended item.
     * @return List of matching PropertyDefinitions.
     */
    private List<String> getMatchingProperties(Item extendedItem, Item item) {
        LOGGER.debug("getMatchingProperties({},{})", extendedItem.getName(), item.getName());

        List<String> nonDeltaKeys = new ArrayList<>();
        for (final String propertyName : item.getPropertyDefinitions().keySet()) {
            final PropertyDefinition extendedDef = extendedItem.getPropertyDefinitions()
                    .get(propertyName);
            final PropertyDefinition itemDef = item.getPropertyDefinitions().get(propertyName);

            // Properties that are marked for deletion, or that exist only on this item, are kept
            // in the delta.
            if (itemDef == null) {
                continue;
            }
            if (extendedDef == null) {
                continue;
            }
            if (itemDef.isMarkedForDeletion()) {
                continue;
            }
            if (isSamePropertyValue(extendedDef, itemDef)) {
                nonDeltaKeys.add(propertyName);
            }
        }
        return nonDeltaKeys;
    }

    /**
     * Check if the same property value is matching in the extendedItem and item or not.
     *
     * @param extendedDef PropertyDefinition
     * @param itemDef     PropertyDefinition
     * @return true if the same value exists, else false
     */
    private boolean isSamePropertyValue(PropertyDefinition extendedDef, PropertyDefinition itemDef) {
        LOGGER.debug("isSamePropertyValue({})", extendedDef.getName());

        // Values are compared at two levels; a null wrapper matches only a null wrapper, and a
        // null inner value matches only a null inner value.
        if (extendedDef.getValue() == null) {
            return itemDef.getValue() == null;
        }
        if (itemDef.getValue() == null) {
            return false;
        }
        if (extendedDef.getValue().getValue() == null) {
            return itemDef.getValue().getValue() == null;
        }
        return extendedDef.getValue().getValue().equals(itemDef.getValue().getValue());
    }

    /**
     * Checks the templates of two items.
     *
     * @param original the original item fetched from the DB.
     * @param updated  the updated item coming from the admin console.
     * @return true if templates are different
     */
    private boolean templateIsDifferent(Item original, Item updated) {

        if (original.getTemplate() == null) {
            return updated.getTemplate() != null;
        }

        return updated.getTemplate() == null || !original.getTemplate().getName()
                .equals(updated.getTemplate().getName());
    }
}
