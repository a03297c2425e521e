package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A catalog: a list of items of mixed types (the server catalog, a portal catalog, or the
 * contents of an import bundle's model.xml). JAXB writes it as a "catalog" root holding one
 * element per item, named after the item's type.
 */
@XmlRootElement(name = "catalog")
public class Catalog extends ItemList<Item> {

    /**
     * JAXB needs this no-argument constructor to unmarshal a catalog.
     */
    public Catalog() {
        super();
    }

    public Catalog(final Collection<Item> pItems) {
        super(pItems);
    }

    /**
     * @return the items of this catalog; the list itself
     */
    public List<Item> getItems() {
        // This returns the catalog itself, so changes to the returned list change the catalog.
        return this;
    }

    /**
     * Each listed class adds its root element name as an allowed child of "catalog". For example,
     * Container reads and writes as "container".
     */
    @Override
    @XmlElementRefs({@XmlElementRef(type = Portal.class), @XmlElementRef(type = Page.class),
            @XmlElementRef(type = Container.class), @XmlElementRef(type = Widget.class),
            @XmlElementRef(type = Link.class), @XmlElementRef(type = Template.class),
            @XmlElementRef(type = Feature.class), @XmlElementRef(type = ContentType.class),
            @XmlElementRef(type = ContentRepository.class)})
    public List<Item> getObjects() {
        return this;
    }
}
