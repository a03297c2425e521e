package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A feature: a shared piece of client code (script library, style sheet) that widgets and containers depend on; defined at the host level.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Feature extends Item {

    /**
     * The Feature ItemType.
     */
    public static final ItemType ITEM_TYPE = ItemType.FEATURE;

    /**
     * The handler of Features.
     */
    public static final String FEATURE_HANDLER = "featureInstanceHandler";

    /**
     * Creates a new Feature.
     */
    public Feature() {
        // The type string is the enum constant's name, "FEATURE", matching getItemType.
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return FEATURE_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return FEATURE_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return FEATURE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "featureTransformer";
    }

    @Override
    public URI getURI() {
        // There is no portal segment because features live at host level. The name "charts" gives
        // "/features/charts". Characters not legal in a URI make URI.create throw.
        return URI.create("/features/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    @Override
    public Item createNewInstance() {
        return new Feature();
    }

    @Override
    public void visit(final Visitor visitor) {
        // The base visit runs before visitFeature, as for the other item types.
        super.visit(visitor);
        visitor.visitFeature(this);
    }
}
