package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for Links; JAXB writes it as a "links" root with one "link" element per entry.
 */
@XmlRootElement(name = "links")
@XmlSeeAlso({Link.class})
public class Links extends ItemList<Link> {

    public Links(int initialCapacity) {
        super(initialCapacity);
    }

    public Links() {
        super();
    }

    public Links(Collection<Link> pLinks) {
        super(pLinks);
    }

    @Override
    @XmlElement(name = "link")
    public List<Link> getObjects() {
        // Returns the list itself, so JAXB reads and fills this same list, one "link" element per
        // entry.
        return this;
    }
}
