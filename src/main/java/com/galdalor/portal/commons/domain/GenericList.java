package com.galdalor.portal.commons.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A list that JAXB writes through the element getter of its subclass, with the size of the whole result it is a frame
 * of as attribute {@code totalSize}.
 *
 * @param <T> the type of the entries
 */
@XmlTransient
public abstract class GenericList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Hidden from JAXB as a field. It is written only through getTotalSize, as an attribute.
     */
    @XmlTransient
    private int totalSize;

    protected GenericList() {
        // totalSize stays 0 whatever is added later, until setTotalSize is called.
        super();
    }

    protected GenericList(int initialCapacity) {
        super(initialCapacity);
    }

    protected GenericList(Collection<? extends T> collection) {
        super(collection);
        // totalSize is the entry count at construction and is not updated by later adds or
        // removes.
        totalSize = size();
    }

    protected GenericList(Collection<? extends T> collection, int frameSize) {
        super(collection);
        // For example, 20 entries from a 500-entry result give totalSize 500. The value is not
        // checked against size().
        totalSize = frameSize;
    }

    /**
     * @return the entries, for JAXB.
     */
    public abstract List<T> getObjects();

    @XmlAttribute(name = "totalSize")
    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
