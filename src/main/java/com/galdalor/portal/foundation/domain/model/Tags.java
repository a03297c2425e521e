/*
 * A JAXB-bound list of Tag objects written under a root tags element, each as a tag element.
 * Unlike the item lists it extends GenericList, and its collection constructor also takes a frame
 * size.
 */
package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.domain.GenericList;
import com.galdalor.portal.foundation.domain.conceptual.Tag;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "tags")
@XmlSeeAlso(Tag.class)
public class Tags extends GenericList<Tag> {

    public Tags(final int initialCapacity) {
        super(initialCapacity);
    }
    
    public Tags() {
        super();
    }
    
    /**
     * Instantiates a new Tags.
     * 
     * @param tags
     *            the models
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Tags(final Collection<? extends Tag> tags, final int pFrameSize) {
        // The raw Collection cast lets a collection of any Tag subtype be handed on, and the
        // suppression covers the unchecked warning this causes.
        super((Collection) tags, pFrameSize);
    }
    
    @XmlElement(name="tag")
    public List<Tag> getObjects() {
        return this;
    }
}
