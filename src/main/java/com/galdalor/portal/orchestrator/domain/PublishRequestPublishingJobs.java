package com.galdalor.portal.orchestrator.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * 
 * Wrapper around an ArrayList of publish request publishing jobs to make it Unmarshallable
 */
@XmlRootElement
@XmlSeeAlso(PublishRequestPublishingJob.class)
public class PublishRequestPublishingJobs extends ArrayList<PublishRequestPublishingJob> {
  /**
   * Overloaded Constructor.
   * @param initialCapacity the initial capacity of the list
   */
  public PublishRequestPublishingJobs(int initialCapacity) {
    // The capacity is only a sizing hint; the list starts empty.
    super(initialCapacity);
  }

  /**
   * Default constructor.
   */
  public PublishRequestPublishingJobs() {
    super();
  }

  /**
   * Overloaded constructor.
   * @param c the jobs to copy into the list
   */
  public PublishRequestPublishingJobs(
      Collection<? extends PublishRequestPublishingJob> c) {
    super(c);
  }

  /**
   * @return the publish request publishing jobs
   */
  @XmlElement(name = "publishRequestPublishingJob")
  public List<PublishRequestPublishingJob> getObjects() {
    // Returning the list itself makes JAXB write each job as a repeated element.
    return this;
  }

  /**
   * @param uuid the uuid to look for
   * @return the publishingJob with corresponding uuid
   */
  public PublishRequestPublishingJob getForUUID(String uuid) {
    // Linear search that returns the first match; a null uuid throws.
    for (PublishRequestPublishingJob publishingJob : this) {
      if (uuid.equals(publishingJob.getUuid())) {
        return publishingJob;
      }
    }
    // Null means no job in the list has the given uuid.
    return null;
  }
}
