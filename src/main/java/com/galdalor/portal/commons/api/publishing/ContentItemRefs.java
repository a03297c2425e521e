/*
 * Named XML list of content item references that also carries a repository id, built on the
 * generic list base class. getObjects returns the list itself, so the element mapping declared on
 * that method makes each entry marshal as a contentItemRef element.
 */
package com.galdalor.portal.commons.api.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentItemRefs")
@XmlSeeAlso(ContentItemRef.class)
public class ContentItemRefs extends GenericList<ContentItemRef> {
    /**
     * Not annotated, so field access marshals it as a repositoryId element next to the entries.
     */
    private String repositoryId;

    public ContentItemRefs() {

    }

    public ContentItemRefs(Collection<ContentItemRef> contentItemRefs) {
        super(contentItemRefs);
    }

    public String getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Override
    @XmlElements(value = { @XmlElement(name = "contentItemRef", type = ContentItemRef.class) })
    public List<ContentItemRef> getObjects() {
        return this;
    }
}
