/*
 * Blanks the lifecycle, audit, parent, hidden and UUID fields of an item and the manageable flag
 * of its property definitions. visitBaseContainer sends the same visitor to each direct child
 * through visit.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;

/**
 * Blank item attributes that should not be published to the live repo.
 */
public class ItemCleaningVisitor extends VisitorAdapter implements Visitor {
    @Override
    public void visitItem(Item item) {
        item.setState(null);
        item.setPublicationStatus(null);
        item.setParentItemName(null);
        item.setCreatedBy(null);
        item.setCreatedTimestamp(null);
        item.setLastModifiedBy(null);
        item.setLastModifiedTimestamp(null);
        item.setLastPublicationTimestamp(null);
        item.setPublishState(null);
        item.setHidden(null);
        item.setUuid(null);
        // Only the manageable flag is cleared; property values stay.
        for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            propertyDefinition.setManageable(null);
        }
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        for (Item item : baseContainer.getChildren()) {
            // Nesting deeper than the direct children is reached through each child's own visit
            // call.
            item.visit(this);
        }
    }
}
