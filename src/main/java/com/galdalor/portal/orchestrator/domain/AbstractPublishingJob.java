/*
 * Holds the state shared by publishing jobs: database id, parent job, status, message,
 * created/started/finished times, a random UUID, publish result, root work package and target
 * repository. The public constructor stores the root work package, assigns a fresh UUID, asks the
 * subclass for its starting status through the abstract hook and stamps the creation time. The
 * protected no-argument constructor leaves every field unset, for XML/JPA to fill. The root work
 * package is resolved lazily: when none is stored locally, the lookup goes to the parent job.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;

import java.util.Calendar;
import java.util.UUID;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class for publishing jobs.
 * An AbstractPublishingJob has a PublishResult property. 
 * 
 */
public abstract class AbstractPublishingJob {

    private long publishingJobId;

    private PublishingJob parentJob;

    private PublishingJobStatus publishingJobStatus;

    private String message;

    private Calendar createdDate;

    private Calendar startedDate;

    private Calendar finishedDate;

    private String uuid;

    private PublishResult publishResult;

    private WorkPackage rootWorkPackage;

    private String targetRepository;


    /**
     * For XML/JPA
     */
    protected AbstractPublishingJob() {
        // For JPA
    }

    public AbstractPublishingJob(WorkPackage pRootWorkPackage) {
        rootWorkPackage = pRootWorkPackage;
        uuid = UUID.randomUUID().toString();
        // The hook runs inside the base constructor, before any subclass field initialisers, so an
        // override must not depend on the subclass's own instance state.
        publishingJobStatus = determineInitialPublishingJobStatus();
        createdDate = Calendar.getInstance();
        
    }

    /**
     * XmlTransient keeps the id, the parent job and the root work package out of the XML form.
     */
    @XmlTransient
    public long getPublishingJobId() {
        return publishingJobId;
    }

    public void setPublishingJobId(final long pPublishingJobId) {
        this.publishingJobId = pPublishingJobId;
    }

    @XmlTransient
    public PublishingJob getParentJob() {
        return parentJob;
    }

    public void setParentJob(final PublishingJob pParentJob) {
        this.parentJob = pParentJob;
    }

    public PublishingJobStatus getPublishingJobStatus() {
        return publishingJobStatus;
    }

    public void setPublishingJobStatus(final PublishingJobStatus pState) {
        this.publishingJobStatus = pState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String pMessage) {
        // A message longer than MAX_FIELD_LENGTH - 1 is cut to that length. With 255, a
        // 300-character message keeps its first 254 characters, while a 254-character message or
        // null is stored unchanged.
        if (pMessage != null && pMessage.length() > Constants.MAX_FIELD_LENGTH - 1) {
            this.message = pMessage.substring(0, Constants.MAX_FIELD_LENGTH - 1);
        } else {
            this.message = pMessage;
        }
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(final Calendar pCreatedDate) {
        this.createdDate = pCreatedDate;
    }

    public Calendar getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(final Calendar pStartedDate) {
        this.startedDate = pStartedDate;
    }

    public Calendar getFinishedDate() {
        return finishedDate;
    }

    public void setFinishedDate(final Calendar pFinishedDate) {
        this.finishedDate = pFinishedDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String pUuid) {
        this.uuid = pUuid;
    }

    public String getTargetRepository() {
        return targetRepository;
    }

    public void setTargetRepository(final String pTargetRepository) {
        this.targetRepository = pTargetRepository;
    }

    @XmlTransient
    public WorkPackage getRootWorkPackage() {
        // A locally stored root always wins. Only when it is null and a parent job is set does the
        // lookup delegate to the parent, and with neither, null is returned.
        if (rootWorkPackage == null && parentJob != null) {
            return parentJob.getRootWorkPackage();
        }
        return rootWorkPackage;
    }

    public void setRootWorkPackage(WorkPackage pWorkPackage) {
        this.rootWorkPackage = pWorkPackage;
    }

    public PublishResult getPublishResult() {
        return publishResult;
    }

    public void setPublishResult(final PublishResult pPublishResult) {
        this.publishResult = pPublishResult;
    }

    /**
     * Returns the intial publishing job status.
     * 
     * @return The initial PublishingJobStatus.
     */
    protected abstract PublishingJobStatus determineInitialPublishingJobStatus();

}
