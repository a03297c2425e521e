package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.Serializable;

/**
 * The RenderItem (RI) is a data holder for a rendered item and its corresponding DOM/HTMLDocument.<br>
 * The REs (Renderers/Processors) hold references to RIs, they use them in order to get information about the item and
 * the preprocessed HTML structures (DoM).<br>
 *
 */
public class RenderItem implements Serializable {

    /**
     * Item and document are mutable through the setters, so holders shared through the render map
     * see any later changes.
     */
    private Item item;

    private HTMLDocument document;

    /**
     * Creates a new render item wrapping an Item and its DOM.
     *
     * @param pItem Item that has been rendered.
     * @param pDocument DOM of that rendered item.
     */
    public RenderItem(final Item pItem, final HTMLDocument pDocument) {
        // No null checks; the renderer checks for a null document itself when writing.
        item = pItem;
        document = pDocument;
    }

    /**
     * Method getItem.
     *
     * @return Returns the item.
     */
    public Item getItem() {
        return item;
    }

    /**
     * Method setItem.
     *
     * @param item The item to set.
     */
    public void setItem(final Item item) {
        this.item = item;
    }

    /**
     * Method getDocument.
     *
     * @return Returns the document.
     */
    public HTMLDocument getDocument() {
        return document;
    }

    /**
     * Method setDocument.
     *
     * @param document The document to set.
     */
    public void setDocument(final HTMLDocument document) {
        this.document = document;
    }
}
