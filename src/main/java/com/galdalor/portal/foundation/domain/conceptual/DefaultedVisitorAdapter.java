/*
 * Implements the Visitor methods by sending each visited object to one hook, visitDefault, whose
 * body is empty. A subclass overrides only the methods for the node types it handles, and can
 * override visitDefault to treat all remaining types alike. Each visitable passes itself in
 * through its own visit(Visitor) call, as BasePropertyValue does with visitor.visit(this).
 */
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

public class DefaultedVisitorAdapter implements Visitor {

    @Override
    public void visitItem(Item item) {
        visitDefault(item);
    }

    @Override
    public void visitLink(Link link) {
        visitDefault(link);
    }

    @Override
    public void visitBaseContainer(BaseContainer baseContainer) {
        visitDefault(baseContainer);
    }

    @Override
    public void visit(PropertyDefinition propertyDefinition) {
        visitDefault(propertyDefinition);
    }

    /**
     * Receives every BasePropertyValue subclass, including BooleanPropertyValue and
     * DoublePropertyValue, because BasePropertyValue.visit calls visitor.visit(this) with the base
     * type.
     */
    @Override
    public void visit(BasePropertyValue<?> propertyValue) {
        visitDefault(propertyValue);
    }

    @Override
    public void visit(ItemTag itemTag) {
        visitDefault(itemTag);
    }

    @Override
    public void visitWidget(Widget widget) {
        visitDefault(widget);
    }

    @Override
    public void visitContainer(Container container) {
        visitDefault(container);
    }

    @Override
    public void visitContentType(ContentType contentType) {
        visitDefault(contentType);
    }

    @Override
    public void visitFeature(Feature feature) {
        visitDefault(feature);
    }

    @Override
    public void visitTemplate(Template template) {
        visitDefault(template);
    }

    @Override
    public void visitPage(Page page) {
        visitDefault(page);
    }

    @Override
    public void visitPortal(Portal portal) {
        visitDefault(portal);
    }

    /**
     * Runs for any node whose specific method is not overridden; the empty body makes unhandled
     * types no-ops, so overriding this method alone gives a catch-all for all the types above.
     */
    protected void visitDefault(Visitable visitable) {
    }

}
