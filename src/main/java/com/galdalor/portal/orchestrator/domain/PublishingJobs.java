/*
 * ArrayList of publishing jobs that JAXB can use as a root element. XmlSeeAlso makes JAXB aware of
 * PublishingJob, and getObjects exposes the list itself as repeated publishingJob elements.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Wrapper around an ArrayList of publishing jobs to make it Unmarshallable
 */
@XmlRootElement
@XmlSeeAlso(PublishingJob.class)
public class PublishingJobs extends ArrayList<PublishingJob> {
  private static final long serialVersionUID = 6189064252030216051L;

  public PublishingJobs() {
  }

  public PublishingJobs(Collection<? extends PublishingJob> pCollection) {
    super(pCollection);
  }

  public PublishingJobs(int pInitialCapacity) {
    super(pInitialCapacity);
  }

  /**
   * Presizes the list to the argument count and then adds the jobs in order, so new
   * PublishingJobs(a, b) holds [a, b] and keeps duplicates.
   */
  public PublishingJobs(PublishingJob... jobs) {
    super(jobs.length);
    for (PublishingJob job : jobs) {
      this.add(job);
    }
  }

  @XmlElement(name = "publishingJob")
  public List<PublishingJob> getObjects() {
    return this;
  }
}
