package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * <code>PublishChains</code> is a GenericList object, which extracts
 * header element from PublishChain object with its header element attributes.
 */
@XmlRootElement(name = "publishChains")
@XmlSeeAlso(value = { PublishChain.class })
public class PublishChains extends GenericList<PublishChain> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;

    public PublishChains() {
    }

    /**
     * @param pCollection
     */
    public PublishChains(Collection<? extends PublishChain> pCollection) {
        super(pCollection);
    }

    /**
     * @param initialCapacity
     */
    public PublishChains(int initialCapacity) {
        super(initialCapacity);
    }

    
    /**
     * @param pElements
     */
    public PublishChains(PublishChain... pElements) {
        // Presized to the varargs count; the chains are added in the order given.
        super(pElements.length);
        for (PublishChain element : pElements) {
            this.add(element);
        }
    };

    /**
     * Returns the List of PublishChain objects.
     * 
     * @return the List of PublishChain objects
     */
    @Override
    @XmlElement(name = "publishChain")
    public List<PublishChain> getObjects() {
        return this;
    }
}
