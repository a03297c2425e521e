package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A content type: the definition of a kind of structured content that widgets of a portal can use.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ContentType extends Item {

    /**
     * The ContentType ItemType.
     */
    public static final ItemType ITEM_TYPE = ItemType.CONTENTTYPE;

    /**
     * The handler of ContentTypes.
     */
    public static final String CONTENT_TYPE_HANDLER = "contentTypeHandler";

    /**
     * Property that holds the name of the content services type definition of this content type.
     */
    public static final String TYPE_DEF_NAME_PROPERTY = "typeDefName";

    /**
     * Creates a new ContentType.
     */
    public ContentType() {
        // The type string is the enum constant's name, "CONTENTTYPE", matching getItemType.
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return CONTENT_TYPE_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return CONTENT_TYPE_HANDLER;
    }

    @Override
    public String getItemHandlerBeanName() {
        return CONTENT_TYPE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "contentTypeTransformer";
    }

    @Override
    public URI getURI() {
        // Names are not escaped. Portal "intranet" and name "article" give
        // "/portals/intranet/contenttypes/article", and characters not legal in a URI make
        // URI.create throw.
        return URI.create("/portals/" + super.getContextItemName() + "/contenttypes/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    /**
     * @return the name of the type definition in content services, or null when not set
     */
    public String getTypeDefNameProperty() {
        return getPropertyValue(TYPE_DEF_NAME_PROPERTY);
    }

    @Override
    public Item createNewInstance() {
        return new ContentType();
    }

    @Override
    public void visit(final Visitor visitor) {
        // The base visit runs before the type-specific callback, so the visitor sees the generic
        // item first.
        super.visit(visitor);
        visitor.visitContentType(this);
    }
}
