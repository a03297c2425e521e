package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *
 * This entity is a single publish request encapsulated within one work package.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublishRequest {
  private Long publishRequestId;
  private WorkPackage workPackage;
  private Calendar requestDate;
  /**
   * Approval jobs are held in a HashSet, so duplicates are decided by ApprovalJob equality.
   */
  private Collection<ApprovalJob> approvalJobs = new HashSet<ApprovalJob>();
  private String uuid;
  private String requesterUserId;
  /**
   * Item and content references keep insertion order and allow duplicates, unlike the approval job
   * and affected page sets.
   */
  private Collection<ItemRef> itemRefs = new ArrayList<ItemRef>();
  private Collection<ContentItemRef> contentItemRefs = new ArrayList<ContentItemRef>();
  private Collection<AffectedPageReference> affectedPageReferences =
                                                                          new HashSet<AffectedPageReference>();
  private SourceItemRef sourceItemReference;

  private String description;

  /**
   * Creates a publish request with a new uuid and adds it to the given work package.
   * 
   * @param pWorkPackage <code>com.galdalor.portal.orchestrator.domain.WorkPackage</code>
   * @param pSourceItemRef <code>com.galdalor.portal.foundation.domain.publishing.SourceItemRef</code>
   * @param pRequesterUserId <code>String</code>
   */
  public PublishRequest(WorkPackage pWorkPackage, SourceItemRef pSourceItemRef,
                        String pRequesterUserId) {
    // A fresh random uuid is the identity used by equals, hashCode and the XML ID, so it must be
    // set before this object goes into any hashed collection.
    this.uuid = UUID.randomUUID().toString();
    this.workPackage = pWorkPackage;
    // Registering with the package here keeps both sides linked; a null work package throws at
    // this line.
    this.workPackage.getPublishRequests().add(this);
    this.sourceItemReference = pSourceItemRef;
    this.requesterUserId = pRequesterUserId;
    // The request date is the construction time in the default time zone.
    requestDate = Calendar.getInstance();
  }

  /**
   * Default Constructor.
   */
  public PublishRequest() {
  }

  /**
   * @return the workPackage to which this publish request belongs
   */
  @XmlTransient
  public WorkPackage getWorkPackage() {
    return workPackage;
  }

  /**
   * @param pWorkPackage the workPackage to set
   */
  public void setWorkPackage(WorkPackage pWorkPackage) {
    this.workPackage = pWorkPackage;
  }

  /**
   * @return The internal id of this entity.
   */
  @XmlTransient
  public Long getPublishRequestId() {
    return publishRequestId;
  }

  public void setPublishRequestId(Long pId) {
    this.publishRequestId = pId;
  }

  /**
   * @return the date of the original publish request
   */
  public Calendar getRequestDate() {
    return requestDate;
  }

  /**
   * @param pRequestDate the date to set
   */
  public void setRequestDate(Calendar pRequestDate) {
    this.requestDate = pRequestDate;
  }

  /**
   * @return the approval jobs
   */
  @XmlElementWrapper(name = "approvalJobs")
  @XmlElement(name = "approvalJob")
  public Collection<ApprovalJob> getApprovalJobs() {
    return approvalJobs;
  }

  /**
   * @param pApprovalJobs the approvalJobs to set
   */
  public void setApprovalJobs(Collection<ApprovalJob> pApprovalJobs) {
    this.approvalJobs = pApprovalJobs;
  }

  /**
   * @return The internal uuid of each publish request. This can be used to identify publish
   *         requests
   */
  @XmlID
  public String getUuid() {
    return uuid;
  }

  /**
   * @param pUuid the uuid of the publish request.
   */
  public void setUuid(String pUuid) {
    this.uuid = pUuid;
  }

  /**
   * @return the user id who requests the original publish request.
   */
  public String getRequesterUserId() {
    return requesterUserId;
  }

  /**
   * @param pRequesterUserId the requesterUserId to set
   */
  public void setRequesterUserId(String pRequesterUserId) {
    this.requesterUserId = pRequesterUserId;
  }

  /**
   * @return the item references that this publish request refers to.
   */
  @XmlElementWrapper(name = "itemRefs")
  @XmlElement(name = "itemRef")
  public Collection<ItemRef> getItemRefs() {
    return itemRefs;
  }

  /**
   * @param pItemReferences the itemReferences to set
   */
  public void setItemRefs(Collection<ItemRef> pItemReferences) {
    this.itemRefs = pItemReferences;
  }

  /**
   * @return the content item references that this publish request refers to.
   */
  @XmlElementWrapper(name = "contentItemRefs")
  @XmlElement(name = "contentItemRef")
  public Collection<ContentItemRef> getContentItemRefs() {
    return contentItemRefs;
  }

  /**
   * @param pContentReferences content references to set
   */
  public void setContentItemRefs(Collection<ContentItemRef> pContentReferences) {
    this.contentItemRefs = pContentReferences;
  }

  /**
   * Adds a ContentItemRef.
   * @param contentItemRef
   */
  public void addContentItemRef(ContentItemRef contentItemRef) {
    // A setter may have stored null, so the list is recreated on demand before adding.
    if (null == this.contentItemRefs) {
      this.contentItemRefs = new ArrayList<ContentItemRef>();
    }
    this.contentItemRefs.add(contentItemRef);
  }
  
  /**
   * Adds all related content dependencies of the given ContentItemRef that are not yet present.
   * 
   * @param contentItemRef
   */
  public void addAllRelatedContentItems(ContentItemRef contentItemRef) {
    // The contains check compares by ContentItemRef equality, so only dependencies not already
    // present are added; a null dependency collection throws.
    for (ContentItemRef dependency : contentItemRef.getRelatedContentDependencies()) {
      // The getter is used here, which can return null after setContentItemRefs(null);
      // addContentItemRef would recreate the list, but this check would throw first.
      if (!this.getContentItemRefs().contains(dependency)) {
        this.addContentItemRef(dependency);
      }
    }    
  }

  /**
   * @return the pages that will be affected by the publish request.
   */
  @XmlElementWrapper(name = "affectedPageReferences")
  @XmlElement(name = "affectedPageReference")
  public Collection<AffectedPageReference> getAffectedPageReferences() {
    return affectedPageReferences;
  }

  /**
   * @param pAffectedPageReferences the affected pages that will occur.
   */
  public void setAffectedPageReferences(Collection<AffectedPageReference> pAffectedPageReferences) {
    this.affectedPageReferences = pAffectedPageReferences;
  }

  /**
   * @return Source item references.
   */
  public SourceItemRef getSourceItemReference() {
    return sourceItemReference;
  }

  /**
   * @param pSourceItemReference the source item to reference.
   */
  public void setSourceItemReference(SourceItemRef pSourceItemReference) {
    this.sourceItemReference = pSourceItemReference;
  }

  /**
   * @return a descrption of this publish request.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param pDescription description to set, truncated to 1023 characters.
   */
  public void setDescription(String pDescription) {
    this.description = pDescription;
    // Keeps at most 1023 characters; a 1500-character text keeps indices 0 to 1022. Null is stored
    // unchanged.
    if (null != description && description.length() > 1023) {
      description = description.substring(0, 1023);
    }
  }

  private Integer publishOrder;

  public Integer getPublishOrder() {
    return publishOrder;
  }

  public void setPublishOrder(Integer pPublishOrder) {
    this.publishOrder = pPublishOrder;
  }

  @Override
  public boolean equals(Object pOtherPublishRequest) {
    // Two requests are equal only by identity or by an equal non-null uuid; requests built with
    // the default constructor and no uuid equal only themselves.
    return this == pOtherPublishRequest
           || ((pOtherPublishRequest instanceof PublishRequest) && this.uuid != null && this.uuid
               .equals(((PublishRequest) pOtherPublishRequest).getUuid()));

  }

  @Override
  public int hashCode() {
    // Changing the uuid after insertion into a hash set or map will strand the entry, since its
    // hash changes.
    return uuid == null ? 0 : uuid.hashCode();
  }

  /**
   * Adds an approval job and also sets the bidirectional relation approvalJob -> publishRequest.
   * 
   * @param job an approval job
   */
  public void addApprovalJob(ApprovalJob job) {
    getApprovalJobs().add(job);
    // Sets the back reference after adding, so the job's own equality must not rely on its publish
    // request.
    job.setPublishRequest(this);
  }

  /**
   * Manually attach link between publishRequest -> workPackage. The JAXB unmarshaller invokes this
   * callback method by name.
   * 
   * @param unmarshaller "javax.xml.bind.Unmarshaller" instance.
   * @param parent "Object" parent element for XML object tree.
   */
  public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    // Restores the back link that the XmlTransient getter keeps out of the XML.
    if (parent instanceof WorkPackage) {
      this.setWorkPackage((WorkPackage) parent);
    }
  }

}
