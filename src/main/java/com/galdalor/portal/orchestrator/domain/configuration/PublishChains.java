/*
 * The root list of publish chains, marshalled as "publishChains". Each entry is written as a
 * "publishChain" child element through the annotated getObjects. The constructors mirror the other
 * GenericList wrappers: empty, from a collection, with a capacity or from varargs.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "publishChains")
@XmlSeeAlso(PublishChain.class)
public class PublishChains extends GenericList<PublishChain> {

    private static final long serialVersionUID = 1L;

    public PublishChains() {
    }

    public PublishChains(Collection<? extends PublishChain> pCollection) {
        super((Collection<? extends PublishChain>) pCollection);
    }

    public PublishChains(int initialCapacity) {
        super(initialCapacity);
    }

    public PublishChains(PublishChain... pElements) {
        super(pElements.length);

        for (PublishChain element : pElements) {
            this.add(element);
        }
    }

    /**
     * Because this getter returns the list itself, JAXB reads and fills this same instance when it
     * handles the "publishChain" elements.
     */
    @XmlElement(name = "publishChain")
    public List<PublishChain> getObjects() {
        return this;
    }
}
