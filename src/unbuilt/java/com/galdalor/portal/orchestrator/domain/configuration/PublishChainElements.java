package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Header node wrapper to a collection of configuration elements
 * <p>
 * <code>PublishChainElements</code>
 * </p>
 */
@XmlRootElement
@XmlSeeAlso(value = { PublishChainElement.class })
public class PublishChainElements extends GenericList<PublishChainElement> {

    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;

    public PublishChainElements() {
    }

    /**
     * @param pCollection
     */
    public PublishChainElements(Collection<? extends PublishChainElement> pCollection) {
        super(pCollection);
    }

    /**
     * @param initialCapacity
     */
    public PublishChainElements(int initialCapacity) {
        super(initialCapacity);
    }
    
    /**
     * @param pElements
     */
    public PublishChainElements(PublishChainElement... pElements) {
        // Presized to the varargs count; the order of elements is kept, which matters for a
        // publish chain sequence.
        super(pElements.length);
        for (PublishChainElement element : pElements) {
            this.add(element);
        }
    };

    /**
     * Returns the List of PublishChainElement objects.
     * 
     * @return the List of PublishChainElement objects
     */
    @Override
    public List<PublishChainElement> getObjects() {

        // Returns the list itself, so changes affect this wrapper.
        return this;
    }
}
