package com.galdalor.portal.contentservices.importexport.domain.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Zip content items.
 */
@XmlRootElement(name = "contentItems")
@XmlSeeAlso(ZipContentItem.class)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ZipContentItems extends ArrayList<ZipContentItem> {
    
    /**
     * Constructs a new empty list.
     *
     * @param initialCapacity the initial capacity of the list
     */
    public ZipContentItems(final int initialCapacity) {
        // The capacity is only an initial sizing hint, and the list starts empty.
        super(initialCapacity);
    }

    /**
     * Constructs a new empty list.
     */
    public ZipContentItems() {
    }

    /**
     * Constructs a new list containing the elements of the specified collection, in the order they are returned by the 
     * collection's iterator.
     *
     * @param c the collection whose elements are to be placed into this list
     */
    public ZipContentItems(final Collection<? extends ZipContentItem> c) {
        // Copies the element references in iteration order. The items themselves are shared, not
        // cloned.
        super(c);
    }

    /**
     * Gets all content items.
     * 
     * @return a list of content files
     */
    @XmlElement(name = "contentItem")
    public List<ZipContentItem> getObjects() {
        // Returns this list itself, so each element is bound to a contentItem element under the
        // contentItems root.
        return this;
    }
}
