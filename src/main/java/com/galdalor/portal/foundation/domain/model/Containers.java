package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for Containers; JAXB writes it as a "containers" root with one "container" element per entry.
 */
@XmlRootElement(name = "containers")
@XmlSeeAlso({Container.class})
public class Containers extends ItemList<Container> {

    public Containers(int initialCapacity) {
        super(initialCapacity);
    }

    public Containers() {
        super();
    }

    public Containers(Collection<Container> pContainers) {
        super(pContainers);
    }

    @Override
    @XmlElement(name = "container")
    public List<Container> getObjects() {
        // Returns the list itself rather than a copy, so JAXB writes this list's own entries as
        // "container" elements, and adding to the result adds to this list.
        return this;
    }
}
