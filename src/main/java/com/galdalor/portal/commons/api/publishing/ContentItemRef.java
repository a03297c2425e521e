/*
 * Reference to a content item that extends the common item reference with a wrapped inner
 * reference, an action type and a set of other content items it depends on. @XmlTransient keeps
 * the id out of the XML. The package flag and the dependency set have no annotation, so field
 * access maps them like the annotated fields.
 */
package com.galdalor.portal.commons.api.publishing;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Implements a CMIS Content Item Reference object in the context of a Content
 * Repository.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentItemRef")
public class ContentItemRef extends CommonItemRef implements Serializable {
    @XmlTransient
    private Long id;
    // The object
    @XmlElement
    private CommonItemRef itemRef;
    @XmlElement
    private String actionType;
    // Is the content item in a content publish package...
    private Boolean isInContentPublishPackage;
    // Other content items this one depends on
    private final Set<ContentItemRef> relatedContentDependencies = new HashSet<ContentItemRef>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CommonItemRef getItemRef() {
        return itemRef;
    }

    public void setItemRef(CommonItemRef itemRef) {
        this.itemRef = itemRef;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * Turns an unset flag into false, so callers never get null here even though the field itself
     * stays null until the setter is called.
     */
    public Boolean isInContentPublishPackage() {
        return isInContentPublishPackage != null ? isInContentPublishPackage : false;
    }

    public void setInContentPublishPackage(Boolean isInContentPublishPackage) {
        this.isInContentPublishPackage = isInContentPublishPackage;
    }

    /**
     * Returns the live set, so changes made through it change this object.
     */
    public Set<ContentItemRef> getRelatedContentDependencies() {
        return relatedContentDependencies;
    }

    public void addRelatedContentDependency(ContentItemRef dependency) {
        this.relatedContentDependencies.add(dependency);
    }
}
