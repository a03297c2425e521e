/*
 * A list of content repositories that is itself the list JAXB writes. Because getObjects returns
 * this, the element list and the collection are one object.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * List class for ContentRepositorys; JAXB writes it as a "contentRepositories" root with one "contentRepository" element per entry.
 */
@XmlRootElement(name = "contentRepositories")
@XmlSeeAlso({ContentRepository.class})
public class ContentRepositories extends ItemList<ContentRepository> {

    public ContentRepositories(int initialCapacity) {
        super(initialCapacity);
    }

    public ContentRepositories() {
        super();
    }

    public ContentRepositories(Collection<ContentRepository> pContentRepositories) {
        super(pContentRepositories);
    }

    // Returns the list itself, not a copy, so any change made through getObjects changes this
    // collection.
    @Override
    @XmlElement(name = "contentRepository")
    public List<ContentRepository> getObjects() {
        return this;
    }
}
