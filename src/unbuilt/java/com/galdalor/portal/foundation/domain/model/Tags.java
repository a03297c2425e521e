package com.galdalor.portal.foundation.domain.model;

import com.galdalor.portal.commons.domain.GenericList;
import com.galdalor.portal.foundation.domain.conceptual.Tag;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * JAXB root element for a tag list; each entry marshals as a tag element.
 */
@XmlRootElement(name = "tags")
@XmlSeeAlso({ Tag.class })
public class Tags extends GenericList<Tag> {

    /**
     * Creates a new empty list with an initial capacity.
     *
     * @param initialCapacity the initial capacity.
     */
    public Tags(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Default constructor.
     */
    public Tags() {
    }

    /**
     * Creates a new list with the given {@code Tag}s and frame size.
     *
     * @param pTags the collection of {@code Tag}s.
     * @param pFrameSize the frame size.
     */
    public Tags(final Collection<? extends Tag> pTags, final int pFrameSize) {
        super(pTags, pFrameSize);
    }

    @Override
    @XmlElement(name = "tag")
    public List<Tag> getObjects() {
        // The list itself is returned, so changes made through getObjects change this list.
        return this;
    }
}
