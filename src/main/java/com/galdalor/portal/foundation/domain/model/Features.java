package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for Features; JAXB writes it as a "features" root with one "feature" element per entry.
 */
@XmlRootElement(name = "features")
@XmlSeeAlso({Feature.class})
public class Features extends ItemList<Feature> {

    public Features(int initialCapacity) {
        super(initialCapacity);
    }

    public Features() {
        super();
    }

    public Features(Collection<Feature> pFeatures) {
        super(pFeatures);
    }

    @Override
    @XmlElement(name = "feature")
    public List<Feature> getObjects() {
        // Returns the list itself, so JAXB writes this list's entries as "feature" elements, and
        // changes to the result change this list.
        return this;
    }
}
