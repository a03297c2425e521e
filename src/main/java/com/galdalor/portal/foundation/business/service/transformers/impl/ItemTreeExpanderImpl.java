/*
 * Fills out an item tree from persistence by walking it as a visitor. Each container visit asks
 * UnsecuredItemDao for its children by the container's name and context item name. Each fetched
 * child is visited, then attached with addChildItem. Plain item visits copy the extended item's
 * name into extendedItemName only when that name is unset. The tree is changed in place, and the
 * same root is returned.
 */
package com.galdalor.portal.foundation.business.service.transformers.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.transformers.ItemTreeExpander;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("itemTreeExpander")
public class ItemTreeExpanderImpl extends VisitorAdapter implements ItemTreeExpander, Visitor {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemTreeExpanderImpl.class);

    private UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public ItemTreeExpanderImpl(UnsecuredItemDao unsecuredItemDao) {
        this.unsecuredItemDao = unsecuredItemDao;
    }

    /**
     * Walks the tree of the given item, loading the children of every container
     * and filling in missing extended item names.
     *
     * @param originalItem - the item the tree is built from
     * @return the same item, expanded in place
     */
    @Override
    public <T extends Item> T expandTree(T originalItem) {
        LOGGER.debug("expandTree({})", originalItem.getName());
        originalItem.visit(this);
        return originalItem;
    }

    @Override
    public void visitItem(Item item) {
        // An existing extended item name is kept even if it differs from the extended item's name;
        // with neither set, the item is left as it is.
        if (item.getExtendedItemName() != null) {
            return;
        }
        if (item.getExtendedItem() != null) {
            item.setExtendedItemName(item.getExtendedItem().getName());
        }
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        LOGGER.debug("visitBaseContainer({})", baseContainer.getName());
        // Only the fetched list is walked, not the container's current children, so children
        // attached before this call are not visited here.
        List<? extends Item> children = fetchChildren(baseContainer);
        for (Item child : children) {
            child.visit(this);
            // Each child is visited before it is attached, so its own expansion is already done
            // when it joins the parent.
            baseContainer.addChildItem(child);
        }
    }

    private List<? extends Item> fetchChildren(BaseContainer baseContainer) {
        LOGGER.debug("fetchChildren({})", baseContainer.getName());
        String parentItemName = baseContainer.getName();
        String contextItemName = baseContainer.getContextItemName();

        // The parent name and the container's context item name together key the child lookup.
        return unsecuredItemDao.getChildrenForGlobalModel(parentItemName, contextItemName);
    }

}
