package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for ContentTypes; JAXB writes it as a "contentTypes" root with one "contentType" element per entry.
 */
@XmlRootElement(name = "contentTypes")
@XmlSeeAlso({ContentType.class})
public class ContentTypes extends ItemList<ContentType> {

    public ContentTypes(int initialCapacity) {
        super(initialCapacity);
    }

    public ContentTypes() {
        super();
    }

    public ContentTypes(Collection<ContentType> pContentTypes) {
        super(pContentTypes);
    }

    @Override
    @XmlElement(name = "contentType")
    public List<ContentType> getObjects() {
        // Returns the list itself, so JAXB writes this list's entries as "contentType" elements,
        // and changes to the result change this list.
        return this;
    }
}
