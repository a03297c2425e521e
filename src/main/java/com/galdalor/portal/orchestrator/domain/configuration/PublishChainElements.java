/*
 * A list of PublishChainElement entries built on GenericList, used both for a chain's top level
 * and for each element's children. The root-element annotation lets it be marshalled on its own.
 * getObjects returns the list itself.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement
@XmlSeeAlso(PublishChainElement.class)
public class PublishChainElements extends GenericList<PublishChainElement> {

    private static final long serialVersionUID = 1L;

    public PublishChainElements() {
    }

    public PublishChainElements(Collection<? extends PublishChainElement> pCollection) {
        super((Collection<? extends PublishChainElement>) pCollection);
    }

    public PublishChainElements(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Presizes the list to the argument count and adds the elements in the order given.
     */
    public PublishChainElements(PublishChainElement... pElements) {
        super(pElements.length);

        for (PublishChainElement element : pElements) {
            this.add(element);
        }
    }

    public List<PublishChainElement> getObjects() {
        return this;
    }

}
