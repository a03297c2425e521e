package com.galdalor.portal.foundation.domain.conceptual;

import com.galdalor.portal.foundation.domain.model.BaseContainer;

/**
 * A ItemTreeWalker
 * This class is a concrete visitor and can be used to walk through the item tree.
 *
 */
public class ItemTreeWalker extends VisitorAdapter {

    /**
     * Callback run once for every leaf item the walker reaches.
     */
    public interface ItemTreeWalkerContext {
        void execute(final Item pItem);
    }

    private final transient ItemTreeWalkerContext context;

    public ItemTreeWalker(final ItemTreeWalkerContext pContext) {
        this.context = pContext;

    }

    @Override
    public void visitItem(final Item item) {
        this.context.execute(item);
    }

    /**
     * Recurses into each child, so nested containers are walked depth first; containers themselves
     * are not passed to the context.
     */
    @Override
    public void visitBaseContainer(final BaseContainer baseContainer) {
        for (Item child : baseContainer.getChildren()) {
            child.visit(this);
        }
    }
}
