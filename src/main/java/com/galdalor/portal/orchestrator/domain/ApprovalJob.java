package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.logging.LogEvents;

import java.util.Calendar;
import java.util.UUID;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents an approval job.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ApprovalJob {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ApprovalJob.class);
    private Long jobId;

    private String subject;

    private String description;

    @XmlTransient
    private PublishRequest publishRequest;

    @XmlTransient
    private WorkPackage workPackage;

    private ApprovalJobState approvalJobState;

    private String approverUserId;

    private Calendar approvedDate;

    private String uuid;
    private Host targetOrchestrator;

    /**
     * Constructor for a new ApprovalJob. By default an approval job is created in state AWAITING_APPROVAL.
     * 
     * @param pSubject The description of this ApprovalJob.
     * @param pPublishRequest The PublishRequest associated with this ApprovalJob.
     */
    public ApprovalJob(PublishRequest pPublishRequest, String pSubject) {
        // Registers this job on the request so both sides of the link are set; a null request
        // leaves the job unattached.
        this.publishRequest = pPublishRequest;
        if (pPublishRequest != null) {
            this.publishRequest.addApprovalJob(this);
        }
        this.subject = pSubject;
        // A job created from a publish request skips CREATED and waits for approval at once.
        this.approvalJobState = ApprovalJobState.AWAITING_APPROVAL;
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Constructor for a ApprovalJob. By default an approval Job is created in state CREATED.
     * 
     * @param pSubject The description of this ApprovalJob.
     * @param pWorkPackage The WorkPackage associated with this ApprovalJob.
     */
    public ApprovalJob(WorkPackage pWorkPackage, String pSubject) {
        this.uuid = UUID.randomUUID().toString();
        this.subject = pSubject;
        // Unlike the request constructor, a job created from a work package starts in CREATED.
        this.approvalJobState = ApprovalJobState.CREATED;
        this.workPackage = pWorkPackage;
        if (pWorkPackage != null) {
            // Links back so the work package's list includes this job.
            this.workPackage.addApprovalJob(this);
        }
    }

    /**
     * No-argument constructor needed for XML binding; no uuid or state is set.
     */
    public ApprovalJob() {}

    @XmlTransient
    public Long getJobId() {
        return jobId;
    }

    public void setJobId(final Long pJobId) {
        this.jobId = pJobId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String pSubject) {
        this.subject = pSubject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String pDescription) {
        this.description = pDescription;
        // Truncates to MAX_DESCRIPTION_LENGTH, e.g. 2000 characters become 1023; null stays null.
        if (description != null && description.length() > Constants.MAX_DESCRIPTION_LENGTH) {
            this.description = description.substring(0, Constants.MAX_DESCRIPTION_LENGTH);
        }
    }

    @XmlTransient
    public PublishRequest getPublishRequest() {
        return publishRequest;
    }

    public void setPublishRequest(final PublishRequest pPublishRequest) {
        this.publishRequest = pPublishRequest;
    }

    public WorkPackage getWorkPackage() {
        return workPackage;
    }

    /**
     * The work package is excluded from XML; afterUnmarshal restores the link from the parent
     * element instead.
     */
    @XmlTransient
    public void setWorkPackage(final WorkPackage pWorkPackage) {
        this.workPackage = pWorkPackage;
    }

    public ApprovalJobState getApprovalJobState() {
        return approvalJobState;
    }

    public void setApprovalJobState(final ApprovalJobState pState) {
        this.approvalJobState = pState;
    }

    public String getApproverUserId() {
        return approverUserId;
    }

    public void setApproverUserId(final String pApproverUserId) {
        this.approverUserId = pApproverUserId;
    }

    public Calendar getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(final Calendar pApprovedDate) {
        this.approvedDate = pApprovedDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String pUuid) {
        this.uuid = pUuid;
    }

    public Host getTargetOrchestrator() {
        return targetOrchestrator;
    }

    public void setTargetOrchestrator(final Host pTargetOrchestrator) {
        this.targetOrchestrator = pTargetOrchestrator;
    }

    /**
     * Finds the root WorkPackage of this job: its own WorkPackage, or else the WorkPackage of its
     * PublishRequest.
     * 
     * @return The root WorkPackage of this job, or null if the job is not attached.
     */
    @XmlTransient
    public WorkPackage getRootWorkPackage() {
        WorkPackage root = null;
        // The job's own work package wins; the request's work package is only a fallback.
        if (workPackage == null) {
            if (getPublishRequest() != null) {
                root = this.publishRequest.getWorkPackage();
            }
        } else {
            root = getWorkPackage();
        }
        if (root == null) {
            // Logs a warning with the uuid but still returns null to the caller.
            LOGGER.warn(LogEvents.WARN.APPROVALJOB_NOT_ATTACHED, this.uuid);
        }
        return root;
    }

    /**
     * Sets the reference to the parent after unmarshalling. The parent can either be a
     * WorkPackage or a PublishRequest.
     * 
     * @param unmarshaller
     * @param parent
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // Any other parent type leaves both links unset.
        if (parent instanceof WorkPackage) {
            this.setWorkPackage((WorkPackage) parent);
        } else if (parent instanceof PublishRequest) {
            this.setPublishRequest((PublishRequest) parent);
        }
    }
    
}
