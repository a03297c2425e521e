/*
 * Models one work package for publishing: the publish requests it carries, its approval jobs, a
 * tree of publishing jobs with child jobs, a log list and descriptive fields, all mapped to XML
 * through JAXB. Its state is never stored; getState derives it on each call from the approval job
 * states and a recursive walk of the publishing job tree, and isActive, isInProgress and
 * toShortString all go through that computation. Item and content references are gathered across
 * every publish request when asked for. Collection getters return the held collections themselves,
 * and the setters put the given collection in place without copying it.
 */
package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElement;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "workpackage")
@XmlSeeAlso(PublishRequest.class)
public class WorkPackage implements PublishingJobParent {

    private Long workPackageId;
    /**
     * These start as empty ArrayLists, so getState and the loops below see empty collections
     * rather than null until a setter replaces them.
     */
    private Collection<PublishRequest> publishRequests = new ArrayList<PublishRequest>();
    private Collection<ApprovalJob> approvalJobs = new ArrayList<ApprovalJob>();
    private Collection<PublishingJob> publishingJobs = new ArrayList<PublishingJob>();
    private WorkPackageContextType workPackageContextType;
    /**
     * Final, so this list is never replaced; it grows through addLog and mergeLogs, and getLogs
     * hands out this same instance.
     */
    @XmlElementWrapper(name = "workPackageLogs")
    @XmlElement(name = "workPackageLog")
    private final Collection<WorkPackageLog> logs = new ArrayList<WorkPackageLog>();
    private String portalName;
    private String serverName;
    private String repositoryReference;
    private String uuid;
    private Calendar creationDate;
    private Calendar publicationDate;
    private Calendar statusChangeDate;
    private Calendar stagingPublicationDate;
    private String publishChainName;
    private String description;
    private PublishResult publishResult;
    private String workPackageName;
    private String ownerUserId;
    private Calendar scheduledDate;

    /**
     * Required for jaxb
     */
    public WorkPackage() {
        // Required for JAXB
    }

    /**
     * constructor for a portal work package with a generated uuid. An approval
     * job is created for the package.
     * 
     * @param pServerName
     *            the server host
     * @param pPortalName
     *            the portal name
     * @param pRepositoryReference
     *            the repository reference
     * @param pOwnerUserId
     *            the id of the owner/publisher of the package
     */
    public WorkPackage(String pServerName, String pPortalName,
            String pRepositoryReference, String pOwnerUserId) {
        this.portalName = pPortalName;
        this.serverName = pServerName;
        this.repositoryReference = pRepositoryReference;
        this.ownerUserId = pOwnerUserId;
        // Each package built by this constructor gets a fresh random uuid, which is what equals
        // and hashCode rely on.
        this.uuid = UUID.randomUUID().toString();
        this.workPackageContextType = WorkPackageContextType.PORTAL;
        new ApprovalJob(this, "subject");
        // Calendar.getInstance gives the current time in the default time zone and locale.
        this.creationDate = Calendar.getInstance();
        this.workPackageName = "New package";

    }

    /**
     * return the list of publishing requests
     * 
     * @return a collection of publish requests
     */
    @XmlElementWrapper(name = "publishRequests")
    @XmlElement(name = "publishRequest")
    public Collection<PublishRequest> getPublishRequests() {
        // Returns the live collection, so anything a caller adds or removes changes this package.
        return publishRequests;
    }

    /**
     * set the list of publish requests
     * 
     * @param pPublishRequestList
     *            a collection of publish requests
     */
    public void setPublishRequests(
            Collection<PublishRequest> pPublishRequestList) {
        this.publishRequests = pPublishRequestList;
    }

    /**
     * get the list of approval jobs
     * 
     * @return a collection of Approvaljobs
     */
    @XmlElementWrapper(name = "approvalJobs")
    @XmlElement(name = "approvalJob")
    public Collection<ApprovalJob> getApprovalJobs() {
        return approvalJobs;
    }

    /**
     * set a list of approval jobs
     * 
     * @param pApprovalJobs
     *            a collection of Approvaljobs
     */
    public void setApprovalJobs(Collection<ApprovalJob> pApprovalJobs) {
        this.approvalJobs = pApprovalJobs;
    }

    /**
     * return the publishing jobs
     * 
     * @return a collection of PublishingJobs
     */
    @XmlElementWrapper(name = "publishingJobs")
    @XmlElement(name = "publishingJob")
    public Collection<PublishingJob> getPublishingJobs() {
        return publishingJobs;
    }

    /**
     * set the publishing jobs
     * 
     * @param pPublishingJobs
     *            a collection of PublishingJobs
     */
    public void setPublishingJobs(Collection<PublishingJob> pPublishingJobs) {
        this.publishingJobs = pPublishingJobs;
    }

    /**
     * get the name of the portal that this package is targeted at.
     * 
     * @return the name of the portal
     */
    public String getPortalName() {
        return portalName;
    }

    /**
     * set the name of the portal that this package is targeted at.
     * 
     * @param pPortalName
     *            the name of the portal
     */
    public void setPortalName(String pPortalName) {
        this.portalName = pPortalName;
    }

    /**
     * get the unique id of the work package.
     * 
     * @return the id of the work package.
     */
    @XmlTransient
    public Long getWorkPackageId() {
        return workPackageId;
    }

    /**
     * set the unique id of the work package.
     * 
     * @param pId
     *            the unique id assigned to the work package.
     */
    public void setWorkPackageId(Long pId) {
        this.workPackageId = pId;
    }

    public WorkPackageContextType getWorkPackageContextType() {
        return workPackageContextType;
    }

    public void setWorkPackageContextType(
            WorkPackageContextType pContextType) {
        this.workPackageContextType = pContextType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String pServerName) {
        this.serverName = pServerName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String pUuid) {
        this.uuid = pUuid;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Calendar pCreationDate) {
        this.creationDate = pCreationDate;
    }

    public Calendar getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(Calendar pPublicationDate) {
        this.publicationDate = pPublicationDate;
    }

    public Calendar getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Calendar pStatusChangeDate) {
        this.statusChangeDate = pStatusChangeDate;
    }

    public Calendar getStagingPublicationDate() {
        return stagingPublicationDate;
    }

    public void setStagingPublicationDate(Calendar pStagingPublicationDate) {
        this.stagingPublicationDate = pStagingPublicationDate;
    }

    public String getPublishChainName() {
        return publishChainName;
    }

    public void setPublishChainName(String pPublishChainName) {
        this.publishChainName = pPublishChainName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        this.description = pDescription;
        // Caps the stored text at 1023 characters: a 1500-character description keeps only its
        // first 1023, and null is stored as null.
        if (this.description != null && this.description.length() > 1023) {
            this.description = this.description.substring(0, 1023);
        }
    }

    @XmlElement(name = "publishResult")
    public PublishResult getPublishResult() {
        return publishResult;
    }

    public void setPublishResult(PublishResult pPublishResult) {
        this.publishResult = pPublishResult;
    }

    /**
     * remove any approvals that are still awaiting approval.
     */
    public void removePendingApprovals() {
        // Removal goes through the iterator so the collection can shrink during the loop without a
        // ConcurrentModificationException; the collection must support removal.
        Iterator<ApprovalJob> iter = approvalJobs.iterator();
        while (iter.hasNext()) {
            ApprovalJob approvalJob = iter.next();
            if (ApprovalJobState.AWAITING_APPROVAL.equals(approvalJob
                    .getApprovalJobState())) {
                iter.remove();
            }
        }
    }

    @Override
    public boolean equals(Object otherPackage) {
        // Equality rests only on uuid, and a package whose uuid is null equals no other package.
        return otherPackage instanceof WorkPackage
                && this.uuid != null
                && this.uuid.equals(((WorkPackage) otherPackage).getUuid());
    }

    /**
     * Keeps both sides of the link in step: the job joins this package's list and is pointed back
     * at this package.
     */
    public void addApprovalJob(ApprovalJob pApprovalJob) {
        this.approvalJobs.add(pApprovalJob);
        pApprovalJob.setWorkPackage(this);
    }

    /**
     * hascode = unique uuid code. If the uuid is null then the hashcode is -1.
     * 
     * @return a hashcode of the uuid if non null, else -1
     */
    @Override
    public int hashCode() {
        int hashCode;
        // Matches equals by hashing only the uuid; a null uuid yields -1.
        if (uuid == null) {
            hashCode = -1;
        } else {
            hashCode = uuid.hashCode();
        }
        return hashCode;
    }

    /**
     * based upon the publishing, scheduling and approval jobs, calculate the
     * WorkPackageState. This method employees several helper methods that
     * prioritise the rules.
     * 
     * @return the workpackage state
     */
    @XmlElement(name = "workPackageState")
    public WorkPackageState getState() {
        // Checks run in priority order and the first match wins: any REJECTED approval beats any
        // REVOKED one, both beat the job tree, and an empty job list means CREATING. Failure is
        // reported only once no job anywhere in the tree is still in process; then a published
        // publish-request sub-job on any leaf turns FAILED into PARTIALLY_PUBLISHED. Example: a
        // root job PUBLISHED, its one child leaf in a failed status, nothing in process, and one
        // of that leaf's publish-request sub-jobs PUBLISHED gives PARTIALLY_PUBLISHED.
        WorkPackageState state;
        if (anyApprovalJobInState(ApprovalJobState.REJECTED,
                this.getApprovalJobs())) {
            state = WorkPackageState.REJECTED;
        } else if (anyApprovalJobInState(ApprovalJobState.REVOKED,
                getApprovalJobs())) {
            state = WorkPackageState.REVOKED;
        } else if (getPublishingJobs().isEmpty()) {
            state = WorkPackageState.CREATING;
        } else if (anyPublishingJobsInState(PublishingJobStatus.failed(),
                getPublishingJobs())
                && !anyPublishingJobsInState(PublishingJobStatus.inProcess(),
                        getPublishingJobs())) {
            if (anyFinalLevelJobInState(PublishingJobStatus.published())) {
                state = WorkPackageState.PARTIALLY_PUBLISHED;
            } else {
                state = WorkPackageState.FAILED;
            }
        } else if (allPublishingJobsInState(PublishingJobStatus.published(),
                getPublishingJobs())) {
            // Reached only with a non-empty job list, so PUBLISHED needs every job at every depth
            // to be in one of the published statuses.
            state = WorkPackageState.PUBLISHED;
        } else if (isScheduled()) {
            // Tested before the staging checks, so a package that is approved or direct and has a
            // SCHEDULED job anywhere reports SCHEDULED even when level one is complete.
            state = WorkPackageState.SCHEDULED;
        } else if (levelOnePublishingComplete(getPublishingJobs())) {
            // Example: a root job PUBLISHED whose child leaves are all still CREATED gives
            // PUBLISHED_TO_STAGING.
            state = WorkPackageState.PUBLISHED_TO_STAGING;
        } else if (isOnFirstLevel()) {
            // Every top-level job is PUBLISHED or SCHEDULED, yet the deeper level-one check
            // failed, so the work has moved past the first level.
            state = WorkPackageState.PUBLISHING;
        } else {
            // Some top-level job is neither PUBLISHED nor SCHEDULED, for example a root still
            // CREATED.
            state = WorkPackageState.PUBLISHING_TO_FIRST_LEVEL;
        }
        return state;
    }

    private boolean anyFinalLevelJobInState(
            Collection<PublishingJobStatus> pStatuses) {
        // Only leaf jobs count, and within each leaf its per-publish-request sub-jobs are
        // inspected rather than the leaf's own status.
        Collection<PublishingJob> leaves = getLeafPublishingJobs();
        for (PublishingJob leaf : leaves) {
            for (PublishRequestPublishingJob job : leaf
                    .getPublishRequestPublishingJobs()) {
                if (pStatuses.contains(job.getPublishingJobStatus())) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Single-status overload: compares with == and searches a job's children before the job
     * itself, depth first; an empty iterable gives false.
     */
    private boolean anyPublishingJobsInState(PublishingJobStatus pStatus,
            Iterable<PublishingJob> pPublishingJobs) {
        for (PublishingJob publishingJob : pPublishingJobs) {
            if (anyPublishingJobsInState(pStatus, publishingJob.getChildJobs())
                    || publishingJob.getPublishingJobStatus() == pStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collection overload: tests the job's own status first, then its children recursively; an
     * empty iterable gives false.
     */
    private boolean anyPublishingJobsInState(
            Collection<PublishingJobStatus> pStatuses,
            Iterable<PublishingJob> pPublishingJobs) {
        for (PublishingJob publishingJob : pPublishingJobs) {
            if (pStatuses.contains(publishingJob.getPublishingJobStatus())
                    || anyPublishingJobsInState(pStatuses,
                            publishingJob.getChildJobs())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an empty iterable, so a leaf's empty child list never fails the check; a single
     * mismatch anywhere in the tree gives false.
     */
    private boolean allPublishingJobsInState(
            Collection<PublishingJobStatus> pStatuses,
            Iterable<PublishingJob> pPublishingJobs) {
        for (PublishingJob publishingJob : pPublishingJobs) {
            if (
            // If it is not in the status we are looking for
            !pStatuses.contains(publishingJob.getPublishingJobStatus())
                    ||
                    // Or if the children are not in the status we are looking
                    // for
                    !allPublishingJobsInState(pStatuses,
                            publishingJob.getChildJobs())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursive rule: a job with no children must be CREATED or SCHEDULED, while a job with
     * children must be PUBLISHED or SCHEDULED and all its descendants must pass the same test.
     * Example: a root PUBLISHED with two CREATED leaves gives true; if one leaf were PUBLISHED
     * instead, false. An empty collection gives true.
     */
    private boolean levelOnePublishingComplete(
            Collection<PublishingJob> pPublishingJobs) {
        for (PublishingJob pubJob : pPublishingJobs) {
            if (!levelOnePublishingComplete(pubJob.getChildJobs())) {
                return false;
            } else {
                if (pubJob.getChildJobs().isEmpty()) {
                    if (!PublishingJobStatus.CREATED.equals(pubJob
                            .getPublishingJobStatus())
                            && !PublishingJobStatus.SCHEDULED.equals(pubJob
                                    .getPublishingJobStatus())) {
                        return false;
                    }
                } else {
                    if (!PublishingJobStatus.PUBLISHED.equals(pubJob
                            .getPublishingJobStatus())
                            && !PublishingJobStatus.SCHEDULED.equals(pubJob
                                    .getPublishingJobStatus())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks only at top-level jobs: true when each is PUBLISHED or SCHEDULED, and also true when
     * there are none.
     */
    private boolean isOnFirstLevel() {
        for (PublishingJob publishingJob : getPublishingJobs()) {
            if (publishingJob.getPublishingJobStatus() != PublishingJobStatus.PUBLISHED
                    && !publishingJob.getPublishingJobStatus().equals(
                            PublishingJobStatus.SCHEDULED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A SCHEDULED job anywhere in the tree counts only when the package is also approved or
     * direct.
     */
    private boolean isScheduled() {
        return anyPublishingJobsInState(PublishingJobStatus.SCHEDULED,
                getPublishingJobs()) && (isApproved() || isDirect());
    }

    /**
     * Needs at least one approval job, every approval job APPROVED, and level one complete; an
     * empty approval list means not approved.
     */
    private boolean isApproved() {
        return levelOnePublishingComplete(getPublishingJobs())
                && !getApprovalJobs().isEmpty()
                && allApprovalJobsInState(ApprovalJobState.APPROVED,
                        getApprovalJobs());
    }

    /**
     * Direct means no top-level job has child jobs, so publishing runs on a single level; an empty
     * job list also counts as direct.
     */
    private boolean isDirect() {
        boolean isDirect = true;
        for (PublishingJob job : getPublishingJobs()) {
            if (!job.getChildJobs().isEmpty()) {
                isDirect = false;
                break;
            }
        }
        return isDirect;
    }

    private void setState(WorkPackageState pState) {
    }

    public boolean isActive() {
        return this.isInAnyState(WorkPackageState.active());
    }

    public boolean isInProgress() {
        return this.isInAnyState(WorkPackageState.inProgress());
    }

    /**
     * Recomputes getState on each call, so every check walks the whole job tree again.
     */
    private boolean isInAnyState(Collection<WorkPackageState> pStates) {
        WorkPackageState currentState = this.getState();
        for (WorkPackageState inProgressState : pStates) {
            if (currentState == inProgressState) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares approval states with == and returns true at the first match.
     */
    private boolean anyApprovalJobInState(ApprovalJobState pState,
            Collection<ApprovalJob> pApprovalJobs) {
        for (ApprovalJob approvalJob : pApprovalJobs) {
            if (pState == approvalJob.getApprovalJobState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an empty collection, which is why isApproved checks for emptiness first.
     */
    private boolean allApprovalJobsInState(ApprovalJobState pState,
            Collection<ApprovalJob> pApprovalJobs) {
        for (ApprovalJob approvalJob : pApprovalJobs) {
            if (pState != approvalJob.getApprovalJobState()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null and empty content ref collections are both skipped; the first request holding any
     * content ref gives true.
     */
    public boolean hasContentItemRefs() {
        for (PublishRequest publishRequest : this.getPublishRequests()) {
            if (publishRequest.getContentItemRefs() != null
                    && !publishRequest.getContentItemRefs().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges item refs from every publish request; the set drops duplicates by ItemRef equality,
     * whereas getItemRefList below keeps them in request order.
     */
    public Set<ItemRef> getItemRefSet() {
        Set<ItemRef> itemRefs = new HashSet<ItemRef>();
        for (PublishRequest publishRequest : this.publishRequests) {
            itemRefs.addAll(publishRequest.getItemRefs());
        }
        return itemRefs;
    }

    public List<ItemRef> getItemRefList() {
        List<ItemRef> itemRefs = new ArrayList<ItemRef>();
        for (PublishRequest publishRequest : this.publishRequests) {
            itemRefs.addAll(publishRequest.getItemRefs());
        }
        return itemRefs;
    }

    public Set<ContentItemRef> getContentItemRefs() {
        Set<ContentItemRef> contentItemRefs = new HashSet<ContentItemRef>();
        for (PublishRequest publishRequest : this.publishRequests) {
            // The ArrayList copy is shallow, so the setters below change the ContentItemRef
            // objects themselves; the result set then drops duplicates by ContentItemRef equality.
            List<ContentItemRef> contentFromPublishRequest = new ArrayList<ContentItemRef>(
                    publishRequest.getContentItemRefs());
            SourceItemRef sourceItemReference = publishRequest
                    .getSourceItemReference();
            // if the source item is a content item, only add the content item
            // refs matching its name
            for (ContentItemRef contentItemRef : contentFromPublishRequest) {
                // The type is compared ignoring case but names exactly: a source of type "content"
                // named "home" keeps only refs named "home", while a source of any other type
                // keeps every ref.
                if (StringUtils.equalsIgnoreCase("CONTENT",
                        sourceItemReference.getItemType())
                        && !sourceItemReference.getItemName().equals(
                                contentItemRef.getItemName())) {
                    continue;
                }
                // Each kept ref takes the action type name of its request's source item and is
                // flagged as part of a content publish package.
                contentItemRef.setActionType(sourceItemReference
                        .getPublishActionType().getPublishActionTypeName());
                contentItemRef.setInContentPublishPackage(true);
                contentItemRefs.add(contentItemRef);
            }
        }
        return contentItemRefs;
    }

    public String getWorkPackageName() {
        return this.workPackageName;
    }

    public void setWorkPackageName(String pWorkPackageName) {
        this.workPackageName = pWorkPackageName;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String pOwnerUserId) {
        this.ownerUserId = pOwnerUserId;
    }

    public String getRepositoryReference() {
        return this.repositoryReference;
    }

    public void setRepositoryReference(String repositoryReference) {
        this.repositoryReference = repositoryReference;
    }

    public String toShortString() {
        // Includes getState, so building this string walks the whole job tree.
        return "WorkPackage{" + "uuid:" + this.uuid + ",server:"
                + this.serverName + ",portal:" + this.portalName + ",chain:"
                + this.publishChainName + ",state:" + this.getState() + "}";
    }

    /**
     * Check whether or not this work package has a publish request with a
     * republish all action type.
     * 
     * @return true or false
     */
    public boolean hasRepublishAllRequest() {
        // Returns at the first request whose source item carries REPUBLISH_ALL.
        for (PublishRequest publishRequest : this.getPublishRequests()) {
            SourceItemRef sourceItem = publishRequest
                    .getSourceItemReference();
            if (PublishActionType.REPUBLISH_ALL.equals(sourceItem
                    .getPublishActionType())) {
                return true;
            }
        }
        return false;
    }

    public void addLog(WorkPackageLog pLog) {
        this.logs.add(pLog);
    }

    public Collection<WorkPackageLog> getLogs() {
        return this.logs;
    }

    /**
     * Skips entries already present by WorkPackageLog equality; since each added entry is then
     * present, a duplicate inside pLogs is added only once.
     */
    public void mergeLogs(Collection<WorkPackageLog> pLogs) {
        for (WorkPackageLog pLog : pLogs) {
            if (!this.logs.contains(pLog)) {
                this.logs.add(pLog);
            }
        }
    }

    /**
     * Get the first leaf publishing job that updates the publish states.
     * 
     * @return the publishing job or null if there is none.
     */
    public PublishingJob getRelevantJobForPublishState() {
        // Leaves arrive in top-level job order, so the first leaf flagged to update publish states
        // wins; null when no leaf is flagged or there are no jobs.
        Collection<PublishingJob> leaves = this.getLeafPublishingJobs();
        for (PublishingJob leaf : leaves) {
            if (leaf.isUpdatePublishStates()) {
                return leaf;
            }
        }
        return null;
    }

    public PublishingJob getFirstLeafJob() {
        // Follows only the first top-level job in iteration order; the others are not searched.
        if (publishingJobs.isEmpty()) {
            return null;
        }
        PublishingJob firstPublishingJob = publishingJobs.iterator().next();
        return firstPublishingJob.getFirstLeafJob();
    }

    public Collection<PublishingJob> getLeafPublishingJobs() {
        Collection<PublishingJob> leaves;
        // With no jobs it returns the empty publishingJobs collection itself rather than a new
        // list; otherwise it concatenates each top-level job's leaves in order.
        if (publishingJobs.isEmpty()) {
            leaves = publishingJobs;
        } else {
            leaves = new ArrayList<PublishingJob>();
            for (PublishingJob publishingJob : publishingJobs) {
                leaves.addAll(publishingJob.getLeafPublishingJobs());
            }
        }
        return leaves;
    }

    public PublishingJob getCurrentlyActivePublishingJob() {
        PublishingJob active = null;
        // Stops at the first top-level job whose active job updates publish states; if none does,
        // the last top-level job's result is returned even when null. Example: for jobs A and B,
        // where A's active job does not update states and B has no active job, the result is null.
        for (PublishingJob publishingJob : publishingJobs) {
            active = publishingJob.getCurrentlyActivePublishingJob();
            if (active != null && active.isUpdatePublishStates()) {
                break;
            }
        }
        return active;
    }

    public Calendar getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Calendar pScheduledDate) {
        this.scheduledDate = pScheduledDate;
    }

    /**
     * Add a publishing job with the given target orchestrator and publish
     * chain element to this workpackage
     * 
     * @param publishChainElement
     *            the publishChain element for the publishing job
     * @param targetOrchestrator
     *            the target host for the publishing job
     * @return the added publishing job
     */
    @Override
    public PublishingJob addPublishingJob(PublishChainElement publishChainElement,
            Host targetOrchestrator) {
        // The new job takes its approval and publish-state flags from the chain element, and its
        // portal from the chain element's mapping of this package's portal name.
        PublishingJob publishingJob = new PublishingJob(targetOrchestrator,
                this, publishChainElement.isRequiresApproval(),
                publishChainElement.isUpdatePublishStates(),
                publishChainElement.getMappedPortal(this.portalName));
        // Appended to the live collection, so it becomes a top-level job that getState and the
        // leaf walks will see.
        this.getPublishingJobs().add(publishingJob);
        return publishingJob;
    }

    public Integer getNumberOfPublishRequestJobs() {
        Integer nrOfJobs = null;
        // Null rather than zero when there is no active job or it has no publish-request sub-job
        // collection.
        PublishingJob lastPublishingJob = getCurrentlyActivePublishingJob();
        if (lastPublishingJob != null
                && lastPublishingJob.getPublishRequestPublishingJobs() != null) {
            nrOfJobs = lastPublishingJob.getPublishRequestPublishingJobs()
                    .size();
        }
        return nrOfJobs;
    }

    public Integer getNumberOfFailedPublishRequestJobs() {
        Integer nrOfJobs = null;
        PublishingJob lastPublishingJob = getCurrentlyActivePublishingJob();
        if (lastPublishingJob != null
                && lastPublishingJob.getPublishRequestPublishingJobs() != null) {
            // Same null rule as above; the number comes from the active job's own failed sub-job
            // count.
            nrOfJobs = lastPublishingJob.getFailedSubJobs();
        }
        return nrOfJobs;
    }

    public Integer getNumberOfProcessedPublishRequestJobs() {
        Integer nrOfJobs = null;
        PublishingJob lastPublishingJob = getCurrentlyActivePublishingJob();
        if (lastPublishingJob != null
                && lastPublishingJob.getPublishRequestPublishingJobs() != null) {
            nrOfJobs = lastPublishingJob.getProcessedSubJobs();
        }
        return nrOfJobs;
    }

    public ContentItemRefs getContentItemRefsToValidate() {
        ContentItemRefs contentItemRefs = new ContentItemRefs();
        for (PublishRequest publishRequest : publishRequests) {
            Collection<ItemRef> itemRefs = publishRequest.getItemRefs();
            // Only requests whose item ref collection is present but empty contribute; requests
            // with null or non-empty item refs are skipped.
            if (itemRefs != null && itemRefs.isEmpty()) {
                contentItemRefs.addAll(publishRequest.getContentItemRefs());
            }
        }
        return contentItemRefs;
    }
}
