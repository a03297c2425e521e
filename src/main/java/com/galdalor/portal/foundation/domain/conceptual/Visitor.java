package com.galdalor.portal.foundation.domain.conceptual;

import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.model.Widget;

/**
 * Visitor is the generic "ContentItemVisitor".  Visitor is used to operate on the
 * item structure. It is the Visitor interface for the Composite domain model.
 *
 */
public interface Visitor {

    /**
     * Called when visitor is visiting an {@link Item}
     *
     * @see Item
     * @param item item in question
     */
    void visitItem(Item item);

    /**
     * Visiting a link.
     *
     * @param item the object to be visited.
     */
    void visitLink(Link item);


    /**
     * Visiting a container.
     *
     * @param item the object to be visited.
     */
    void visitBaseContainer(BaseContainer item);

    /**
     * Visiting a property definition.
     *
     * @param item the object to be visited.
     */
    void visit(PropertyDefinition item);

    /**
     * Visiting a property value.
     *
     * @param item the object to be visited.
     */
    void visit(BasePropertyValue<?> item);

    /**
     * Visiting an item tag.
     *
     * @param item the object to be visited.
     */
    void visit(ItemTag item);

    /**
     * Visiting a widget.
     *
     * @param item the object to be visited.
     */
    void visitWidget(Widget item);

    /**
     * Visiting a container.
     *
     * @param item the object to be visited.
     */
    void visitContainer(Container item);

    /**
     * Visiting a content type.
     *
     * @param item the object to be visited.
     */
    void visitContentType(ContentType item);

    /**
     * Visiting a feature.
     *
     * @param item the object to be visited.
     */
    void visitFeature(Feature item);

    /**
     * Visiting a template.
     *
     * @param item the object to be visited.
     */
    void visitTemplate(Template item);

    /**
     * Visiting a page.
     *
     * @param item the object to be visited.
     */
    void visitPage(Page item);

    /**
     * Visits a portal.
     *
     * @param portal the portal to visit.
     */
    void visitPortal(Portal portal);

}
