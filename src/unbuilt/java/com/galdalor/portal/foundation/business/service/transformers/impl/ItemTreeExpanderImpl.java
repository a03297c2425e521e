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

/**
 * An item tree expander populates item extensions and storage garbage to
 * a fullfledged complete object model, that can be processed further. This
 * usually entails an item that has been partially loaded from the DAO which
 * is to be processed and ascertained for release to the Client Service. It
 * result in all details and children being made available to
 * an item.
 */
@Service("itemTreeExpander")
public class ItemTreeExpanderImpl extends VisitorAdapter implements ItemTreeExpander, Visitor {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ItemTreeExpanderImpl.class);

    private UnsecuredItemDao unsecuredItemDao;

    @Autowired
    public ItemTreeExpanderImpl(UnsecuredItemDao unsecuredItemDao) {
        this.unsecuredItemDao = unsecuredItemDao;
    }

    @Override
    public <T extends Item> T expandTree(T originalItem) {

        LOGGER.debug("expandTree({})", originalItem.getName());

        originalItem.visit(this);
        return originalItem;
    }

    @Override
    public void visitItem(Item item) {
        // An existing extended item name wins; the name is copied from the extended item object
        // only when none is set yet.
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

        // Children are reloaded from the DAO by parent and context name rather than taken from the
        // container in memory.
        List<? extends Item> children = fetchChildren(baseContainer);

        // Each child is expanded before being added, so the whole subtree is loaded depth-first.
        for (Item child : children) {
            child.visit(this);
            baseContainer.addChildItem(child);
        }
    }

    /**
     * Fetches the children of the given container again from the DAO.
     *
     * @param baseContainer The container whose children needs to be fetched again
     * @return The list of Item's children
     */
    private List<? extends Item> fetchChildren(BaseContainer baseContainer) {

        LOGGER.debug("fetchChildren({})", baseContainer.getName());

        String parentItemName = baseContainer.getName();
        String contextItemName = baseContainer.getContextItemName();

        return unsecuredItemDao.getChildrenForGlobalModel(parentItemName, contextItemName);
    }
}
