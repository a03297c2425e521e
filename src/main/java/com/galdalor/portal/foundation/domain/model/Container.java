package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Visitor;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A container: a layout item on a page that holds widgets and other containers.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Container extends BaseContainer {

    /**
     * The Container ItemType.
     */
    public static final ItemType ITEM_TYPE = ItemType.CONTAINER;

    /**
     * This constant is null. Code using it to mean "no container" must null-check the result.
     */
    public static final Container EMPTY_CONTAINER = null;

    /**
     * The Container Definition Handler Constant.
     */
    public static final String CONTAINER_DEFINITION_HANDLER = "containerDefinitionHandler";

    /**
     * The Container Instance Handler Constant.
     */
    public static final String CONTAINER_INSTANCE_HANDLER = "containerInstanceHandler";

    /**
     * The property that marks a container as a manageable area: a part of a page that a manager
     * fills per page. Manageable areas cannot be nested.
     */
    public static final String MANAGEABLE_AREA_PROPERTY = "manageableArea";

    /**
     * Creates a new Container.
     */
    public Container() {
        // The type string is the enum name, that is "CONTAINER".
        super.setType(ITEM_TYPE.name());
    }

    @Override
    protected String getDefinitionHandler() {
        return CONTAINER_DEFINITION_HANDLER;
    }

    @Override
    protected String getInstanceHandler() {
        return CONTAINER_INSTANCE_HANDLER;
    }

    @Override
    public String getDefaultTransformerName() {
        return "containerTransformer";
    }

    /**
     * Gets the URI for this Container, for example <em>/portals/p1/containers/container1</em>.
     *
     * @return the relative path of this Container
     */
    @Override
    public URI getURI() {
        // A null context item name or name is concatenated as "null". Characters not legal in a
        // URI make URI.create throw IllegalArgumentException.
        return URI.create("/portals/" + super.getContextItemName() + "/containers/" + super.getName());
    }

    @Override
    public ItemType getItemType() {
        return ITEM_TYPE;
    }

    /**
     * @return true if the manageable area property of this container is "true", ignoring case
     */
    public boolean isManageableArea() {
        // A missing property gives null, which parseBoolean treats as false. Any value other than
        // "true" also gives false.
        return Boolean.parseBoolean(getPropertyValue(MANAGEABLE_AREA_PROPERTY));
    }

    @Override
    public Item createNewInstance() {
        // This returns a blank Container with its type set; no fields of this instance are copied.
        return new Container();
    }

    @Override
    public void visit(final Visitor visitor) {
        // The BaseContainer and Item visits run first, then visitContainer.
        super.visit(visitor);
        visitor.visitContainer(this);
    }
}
