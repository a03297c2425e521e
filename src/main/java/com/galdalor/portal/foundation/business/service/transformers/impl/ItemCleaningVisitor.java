/*
 * Visitor that blanks an item's state, publication and audit fields, parent name, hidden flag and
 * UUID, and clears the manageable flag of each of its property definitions. Container visits pass
 * the visitor on to each child, so starting at a root reaches nested items.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;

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
        for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
            propertyDefinition.setManageable(null);
        }
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        // This method does not clean the container's own fields; it only sends the visitor to the
        // children.
        for (Item item : baseContainer.getChildren()) {
            item.visit(this);
        }
    }

}
