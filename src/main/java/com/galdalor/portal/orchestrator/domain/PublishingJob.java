package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.Entity;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PublishingJob class.
 * 
 * @see AbstractPublishingJob
 */
@Entity
@XmlRootElement
public class PublishingJob extends AbstractPublishingJob implements PublishingJobParent {

  /**
   * Approval and publish-state flags default to false for the no-argument constructor used by
   * JAXB.
   */
  private boolean orchestratorRequiresApproval;

  private boolean updatePublishStates;

  private Host targetOrchestrator;

  private Host targetPortalServer;

  /**
   * Child jobs are held in a HashSet, so iteration order is not defined.
   */
  private Collection<PublishingJob> childJobs = new HashSet<PublishingJob>();

  /**
   * Request jobs register themselves here from their own constructor.
   */
  private Collection<PublishRequestPublishingJob> publishRequestPublishingJobs =
                                                                                   new HashSet<PublishRequestPublishingJob>();

  private String targetPortal;

  /*
   * Default Constructor
   */
  public PublishingJob() {
  }

  /**
   * Overloaded constructor.
   *
   * @param pTargetOrchestrator
   *          the orchestrator on the target system
   * @param parent
   *          The workPackage the a publishing job is attached to
   * @param pRequiresApproval
   *          Whether the control package requires approval yes or no
   * @param pUpdatePublishStates
   *          Whether this job will update publish states or not
   * @param targetPortalName
   *          the target portal name, or null to use the portal of the work package
   */
  public PublishingJob(Host pTargetOrchestrator, WorkPackage parent,
      boolean pRequiresApproval, boolean pUpdatePublishStates, String targetPortalName) {
    // Invoke super constructor
    super(parent);

    this.targetOrchestrator = pTargetOrchestrator;
    this.orchestratorRequiresApproval = pRequiresApproval;
    this.updatePublishStates = pUpdatePublishStates;

    // default the target portal name to the work package portal if none is given
    if (targetPortalName == null) {
      // Falls back to the root work package portal when no portal name is given.
      this.targetPortal = getRootWorkPackage().getPortalName();
    } else {
      this.targetPortal = targetPortalName;
    }
  }

  /**
   * Overloaded constructor.
   *
   * @param pTargetOrchestrator
   *          the orchestrator on the target system
   * @param parent
   *          Publishing job as parent.
   * @param pRequiresApproval
   *          Whether the control package requires approval yes or no
   * @param pUpdatePublishStates
   *          Whether this job will update publish states or not
   * @param targetPortalName
   *          the target portal name, or null to use the portal of the work package
   */
  public PublishingJob(Host pTargetOrchestrator, PublishingJob parent,
      boolean pRequiresApproval, boolean pUpdatePublishStates, String targetPortalName) {
    // Invoke super constructor
    super(parent.getRootWorkPackage());

    // Assign bidirectional relation to parent
    parent.addChainedJob(this);
    // Assign publishing job parent reference
    this.setParentJob(parent);
    // The parent link is set before these fields, so the parent sees this child before they are
    // assigned.
    this.targetOrchestrator = pTargetOrchestrator;
    this.orchestratorRequiresApproval = pRequiresApproval;
    this.updatePublishStates = pUpdatePublishStates;
    // default the target portal name to the work package portal if none is given
    if (targetPortalName == null) {
      this.targetPortal = getRootWorkPackage().getPortalName();
    } else {
      this.targetPortal = targetPortalName;
    }
  }

  @Override
  protected PublishingJobStatus determineInitialPublishingJobStatus() {
    return PublishingJobStatus.CREATED;
  }

  /**
   * @param publishingJob
   *          the subsequent publishing job that is to be processed
   */
  public void addChainedJob(PublishingJob publishingJob) {
    // Keeps the parent and child links consistent in both directions.
    this.childJobs.add(publishingJob);
    publishingJob.setParentJob(this);
  }

  /**
   * Fetches the lowest level job by recursively fetching the first child job until there are no
   * more child jobs.
   *
   * @return the last job in the chain of publishing jobs
   */
  public PublishingJob getFirstLeafJob() {
    // Because child jobs are a HashSet, the first child and therefore the returned leaf are
    // arbitrary when there are several children.
    if (this.getChildJobs().isEmpty()) {
      return this;
    } else {
      return this.getChildJobs().iterator().next().getFirstLeafJob();
    }
  }

  /**
   * @return all the jobs that do not have child jobs
   */
  public Collection<PublishingJob> getLeafPublishingJobs() {
    Collection<PublishingJob> leaves;
    if (this.getChildJobs().isEmpty()) {
      // Returns a fixed-size list for a single leaf; callers must not add to it.
      leaves = Arrays.asList(this);
    } else {
      leaves = new PublishingJobs();
      // Recursion collects every leaf below each child; a chain A to B to C yields just C.
      for (PublishingJob childJob : this.childJobs) {
        leaves.addAll(childJob.getLeafPublishingJobs());
      }
    }
    return leaves;
  }

  @Override
  public PublishingJob addPublishingJob(PublishChainElement publishChainElement,
                                        Host pTargetOrchestrator) {
    // The mapped portal is chosen from the root work package portal name; the new job attaches
    // itself to this job as a child.
    return new PublishingJob(pTargetOrchestrator, this, publishChainElement.isRequiresApproval(),
        publishChainElement.isUpdatePublishStates(), publishChainElement.getMappedPortal(this
            .getRootWorkPackage().getPortalName()));
  }

  /**
   * Creates a separate publish request publishing job for each publish request of the root work
   * package, attached to this publishing job.
   */
  public void createSubJobs() {
    // Creates one job per request; calling this twice adds duplicates because the new jobs are
    // distinct objects in the set.
    for (PublishRequest publishRequest : this.getRootWorkPackage().getPublishRequests()) {
      new PublishRequestPublishingJob(publishRequest, this);
    }
  }

  /**
   * @return the number of publish request jobs that have failed
   */
  public int getFailedSubJobs() {
    int counter = 0;
    // Failures on either side count; for example, with jobs FAILED, TARGET_FAILED and PUBLISHED
    // the result is 2.
    for (PublishRequestPublishingJob publishingJob : this.getPublishRequestPublishingJobs()) {
      if (publishingJob.getPublishingJobStatus() == PublishingJobStatus.FAILED
          || publishingJob.getPublishingJobStatus() == PublishingJobStatus.TARGET_FAILED) {
        counter++;
      }
    }

    return counter;
  }

  /**
   * Counts the number of ProcessedJobs.
   *
   * @return the number of jobs that have been processed
   */
  public int getProcessedSubJobs() {
    int counter = 0;
    for (PublishRequestPublishingJob publishingJob : this.getPublishRequestPublishingJobs()) {
      // Counts any terminal status, local or target; CREATED, PUBLISHING, WAITING_FOR_PUBLICATION
      // and SCHEDULED are not counted.
      if (publishingJob.getPublishingJobStatus() == PublishingJobStatus.FAILED
          || publishingJob.getPublishingJobStatus() == PublishingJobStatus.TARGET_FAILED
          || publishingJob.getPublishingJobStatus() == PublishingJobStatus.PUBLISHED
          || publishingJob.getPublishingJobStatus() == PublishingJobStatus.TARGET_PUBLISHED) {
        counter++;
      }
    }

    return counter;
  }

  /**
   * Iterates through the publishChain to find the currently active PublishingJob.
   *
   * @return the publishingJob that is currently being published
   */
  public PublishingJob getCurrentlyActivePublishingJob() {
    PublishingJob active = null; // default
    // a job that is still CREATED has not started, so neither has anything after it
    if (this.getPublishingJobStatus() != PublishingJobStatus.CREATED) {
      // A started job is active unless a child reports an active job.
      active = this;
      // iterate through each child publishingJob (if any)
      for (PublishingJob childJob : this.childJobs) {
        PublishingJob activeChildJob = childJob.getCurrentlyActivePublishingJob();
        if (activeChildJob != null) {
          // Returns the deeper active job the child reported; a later active child
          // overrides an earlier one unless that one updates publish states.
          active = activeChildJob;
          // a child whose active job updates publish states takes precedence
          if (activeChildJob.isUpdatePublishStates()) {
            return active;
          }
        }
      }
    }
    return active;
  }

  public Collection<PublishRequest> getPublishRequests() {
    // Throws if the root work package has not been set.
    return this.getRootWorkPackage().getPublishRequests();
  }

  /**
   * @return the publishRequestPublishingJobs
   */
  @XmlElementWrapper(name = "publishRequestPublishingJobs")
  @XmlElement(name = "publishRequestPublishingJob")
  public Collection<PublishRequestPublishingJob> getPublishRequestPublishingJobs() {
    return this.publishRequestPublishingJobs;
  }

  /**
   * @param pPublishRequestJobs
   *          the publishRequestPublishingJobs to set
   */
  public void setPublishRequestPublishingJobs(Collection<PublishRequestPublishingJob> pPublishRequestJobs) {
    this.publishRequestPublishingJobs = pPublishRequestJobs;
  }

  /**
   * @return if the remote orchestrator requires approval or not
   */
  public boolean isOrchestratorRequiresApproval() {
    return this.orchestratorRequiresApproval;
  }

  /**
   * @param pOrchestratorRequiresApproval
   *          if the remote orchestrator requires approval or not
   */
  public void setOrchestratorRequiresApproval(boolean pOrchestratorRequiresApproval) {
    this.orchestratorRequiresApproval = pOrchestratorRequiresApproval;
  }

  /**
   * @return whether the publish states should be updated or not.
   */
  public boolean isUpdatePublishStates() {
    return this.updatePublishStates;
  }

  /**
   * @param pUpdatePublishStates
   *          whether the publish state of these items should be updated remotely or not.
   */
  public void setUpdatePublishStates(boolean pUpdatePublishStates) {
    this.updatePublishStates = pUpdatePublishStates;
  }

  /**
   * @return the host of the orchestrator of the target system
   */
  public Host getTargetOrchestrator() {
    return this.targetOrchestrator;
  }

  /**
   * @param pTargetOrchestrator
   *          the orchestrator on the target system to set
   */
  public void setTargetOrchestrator(Host pTargetOrchestrator) {
    this.targetOrchestrator = pTargetOrchestrator;
  }

  /**
   * @return the targetPortalServer
   */
  public Host getTargetPortalServer() {
    return this.targetPortalServer;
  }

  /**
   * @param pTargetPortalServer
   *          the targetPortalServer to set
   */
  public void setTargetPortalServer(Host pTargetPortalServer) {
    this.targetPortalServer = pTargetPortalServer;
  }

  public String getTargetPortal() {
    return this.targetPortal;
  }

  /**
   * @param pTargetPortal
   *          the target portal name.
   */
  public void setTargetPortal(String pTargetPortal) {
    this.targetPortal = pTargetPortal;
  }

  @XmlElementWrapper(name = "childJobs")
  @XmlElement(name = "publishingJob")
  public Collection<PublishingJob> getChildJobs() {
    return this.childJobs;
  }

  public void setChildJobs(Collection<PublishingJob> pChildJobs) {
    this.childJobs = pChildJobs;
  }

  /**
   * Manually attach link between child -> parent. The JAXB unmarshaller invokes this callback
   * method by name.
   * 
   * @param unmarshaller
   *          "javax.xml.bind.Unmarshaller" instance.
   * @param parent
   *          "Object" parent element for XML object tree.
   */
  public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    // Restores the root link for a top-level job and both links for a child job.
    if (parent instanceof WorkPackage) {
      this.setRootWorkPackage((WorkPackage) parent);
    } else if (parent instanceof PublishingJob) {
      PublishingJob parentPublishingJob = (PublishingJob) parent;
      this.setParentJob(parentPublishingJob);
      // JAXB calls the parent's afterUnmarshal after its children, so its root may not be set yet;
      // the parent passes its root down to its children once its own root is restored.
      this.setRootWorkPackage(parentPublishingJob.getRootWorkPackage());
    }
    propagateRootWorkPackage();
  }

  private void propagateRootWorkPackage() {
    for (PublishingJob childJob : this.childJobs) {
      childJob.setRootWorkPackage(this.getRootWorkPackage());
      childJob.propagateRootWorkPackage();
    }
  }
}
