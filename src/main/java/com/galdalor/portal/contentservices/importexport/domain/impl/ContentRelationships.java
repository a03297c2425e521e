package com.galdalor.portal.contentservices.importexport.domain.impl;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Content Relationship Class, reveals the relationships between a
 * specific content object and the target objects it is linked to
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentRelationships")
public class ContentRelationships {

    /**
     * The Content Id of the source object.
     */
    @XmlElement(name = "sourceId")
    private String sourceId;

    /**
     * The Content Ids of the target.
     */
    @XmlElement(name = "referencedContentIds")
    private Set<RelationshipTarget> referencedContentIds = new HashSet<RelationshipTarget>();

    /**
     * Returns null until it is set, because the field has no default.
     */
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(final String pSourceId) {
        sourceId = pSourceId;
    }

    /**
     * Returns the live set, so changes through it alter this object. The set starts empty but not
     * null.
     */
    public Set<RelationshipTarget> getReferencedContentIds() {
        return referencedContentIds;
    }

    /**
     * Replaces the set without copying it, and a null value is stored as is.
     */
    public void setReferencedContentIds(final Set<RelationshipTarget> pReferencedContentIds) {
        referencedContentIds = pReferencedContentIds;
    }

}
