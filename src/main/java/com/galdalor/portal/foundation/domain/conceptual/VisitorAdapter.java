/*
 * Implements every Visitor method with an empty body, so a subclass overrides only the visits it
 * needs and inherits no-ops for the rest. None of the specific methods calls visitItem or any
 * other method here, so overriding one never changes what the others do.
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

/**
 * Default visitor does nothing on visit.
 */
public class VisitorAdapter implements Visitor {
    @Override
    public void visitItem(Item item) {
        // NOOP
    }

    @Override
    public void visitLink(Link item) {
        // NOOP
    }

    @Override
    public void visitBaseContainer(BaseContainer item) {
        // NOOP
    }

    /**
     * The three visit overloads are chosen at compile time from the argument's static type, so
     * overriding visit(PropertyDefinition) leaves calls with a BasePropertyValue or ItemTag
     * argument on their empty versions.
     */
    @Override
    public void visit(PropertyDefinition item) {
        // NOOP
    }

    @Override
    public void visit(BasePropertyValue<?> item) {
        // NOOP
    }

    @Override
    public void visit(ItemTag item) {
        // NOOP
    }

    @Override
    public void visitWidget(Widget item) {
        // NOOP
    }

    @Override
    public void visitContainer(Container item) {
        // NOOP
    }

    @Override
    public void visitContentType(ContentType item) {
        // NOOP
    }

    @Override
    public void visitFeature(Feature item) {
        // NOOP
    }

    @Override
    public void visitTemplate(Template item) {
        // NOOP
    }

    @Override
    public void visitPage(Page item) {
        // NOOP
    }

    @Override
    public void visitPortal(Portal portal) {
        // NOOP
    }
}
