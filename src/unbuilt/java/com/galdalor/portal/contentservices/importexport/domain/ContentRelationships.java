/*
 * Records the content object a relationship starts from and the set of targets it references,
 * bound through its fields to the contentRelationships XML element.
 */
package com.galdalor.portal.contentservices.importexport.domain;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "contentRelationships")
public class ContentRelationships {

  @XmlElement(name = "sourceId")
  private String sourceId;

  /**
   * Starts as an empty HashSet, so callers can add without a null check; duplicates are dropped as
   * RelationshipTarget's equals and hashCode decide.
   */
  @XmlElement(name = "referencedContentIds")
  private Set<RelationshipTarget> referencedContentIds = new HashSet<>();

  /**
   * @return Returns the sourceId
   */
  public String getSourceId() {
    return this.sourceId;
  }

  /**
   * @param pSourceId
   *            The sourceId to set.
   */
  public void setSourceId(final String pSourceId) {
    this.sourceId = pSourceId;
  }

  /**
   * @return Returns the referencedContentIds
   */
  public Set<RelationshipTarget> getReferencedContentIds() {
    // Returns the live set, so changes to it change this object.
    return this.referencedContentIds;
  }

  /**
   * @param pReferencedContentIds
   *            The referencedContentIds to set.
   */
  public void setReferencedContentIds(final Set<RelationshipTarget> pReferencedContentIds) {
    // Replaces the set as given, null included.
    this.referencedContentIds = pReferencedContentIds;
  }
}
