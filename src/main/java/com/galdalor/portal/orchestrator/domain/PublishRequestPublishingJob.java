package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 
 * Publishing job for a single publish request.
 */
public class PublishRequestPublishingJob extends AbstractPublishingJob {
  /**
   * The request is written only as its uuid, so the referenced PublishRequest must appear
   * elsewhere in the same document for unmarshalling to resolve it.
   */
  @XmlAttribute
  @XmlIDREF
  private PublishRequest publishRequest;

  /*
   * Default Constructor
   */
  public PublishRequestPublishingJob() {
  }

  /**
   * Overloaded constructor.
   * @param pPublishRequest the publish request this job handles
   * @param parent the parent publishing job
   */
  public PublishRequestPublishingJob(PublishRequest pPublishRequest, PublishingJob parent) {
    // Invoke super constructor with link to the root work package of the parent
    super(parent.getRootWorkPackage());
    // Assign publish request parent reference
    this.publishRequest = pPublishRequest;
    // Assign publishing job parent reference
    this.setParentJob(parent);
    // Register this job with the parent publishing job
    parent.getPublishRequestPublishingJobs().add(this);
  }

  /**
   * Every new request job starts as CREATED.
   */
  @Override
  protected PublishingJobStatus determineInitialPublishingJobStatus() {
    return PublishingJobStatus.CREATED;
  }

  /**
   * @return the publishRequest
   */
  @XmlTransient
  public PublishRequest getPublishRequest() {
    return publishRequest;
  }

  /**
   * @param pPublishRequest the publishRequest to set
   */
  public void setPublishRequest(PublishRequest pPublishRequest) {
    this.publishRequest = pPublishRequest;
  }
  
  public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    // Only a PublishingJob parent is linked; the root work package is not restored here.
    if (parent instanceof PublishingJob) {
      this.setParentJob((PublishingJob) parent);
    }
  }

  /**
   * Checks whether the source item of the publish request is content only.
   * 
   * @return <code>true</code> if the item type is CONTENT or CONTENTREPOSITORY
   */
  public boolean isContentOnlyJob() {
    // Throws if the publish request or its source item reference is null. Item type matching
    // ignores case.
    String itemType = this.getPublishRequest().getSourceItemReference().getItemType();
    return "CONTENT".equalsIgnoreCase(itemType)
           || "CONTENTREPOSITORY".equalsIgnoreCase(itemType);
  }
}
