/*
 * JAXB root element contentRefs that wraps a list of ContentReference entries, each marshalled as
 * a repeated contentRef child element.
 */
package com.galdalor.portal.foundation.integration.resource.content.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.Assert;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentRefs")
public class ContentReferences {
    @XmlElement(name = "contentRef")
    private List<ContentReference> contentReferenceList;

    public ContentReferences() {
        this.contentReferenceList = new ArrayList<>();
    }

    /**
     * A null list is refused with an IllegalArgumentException from Spring's Assert. The given list
     * is stored as is and the getter returns that same list, so later changes on either side are
     * visible to the other.
     */
    public ContentReferences(List<ContentReference> contentReferenceList) {
        Assert.notNull(contentReferenceList, "reference list should not be null");
        this.contentReferenceList = contentReferenceList;
    }

    public List<ContentReference> getContentReferenceList() {
        return this.contentReferenceList;
    }
}
