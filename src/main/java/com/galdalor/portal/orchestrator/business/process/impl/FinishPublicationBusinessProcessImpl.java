/*
 * Completes publications on the source side by pulling job states and publish results from a
 * target orchestrator host and applying them to locally held publishing entities. Each public
 * entry point runs in one transaction that rolls back on any exception. finishPublishingJobs
 * drives a fixed sequence: settle each job whose sub-jobs are all processed, advance approval jobs
 * for published jobs, merge work package logs from persistence and the target, then dispatch audit
 * events once per distinct root work package. A failure to reach the target orchestrator is logged
 * as a warning and skips that update instead of aborting the transaction. Request-level jobs are
 * finished separately, either from target deltas or, for self-publication, from their own status.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.auditing.events.PublishedPackageEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.FinishPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.cacheinvalidation.CacheInvalidationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.integration.persistence.PublishRequestPublishingJobDao;
import com.galdalor.portal.orchestrator.integration.persistence.WorkPackageDao;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring service; all collaborators are injected once through the constructor and
 * held in final fields, so the instance keeps no per-call state.
 */
@Service
public class FinishPublicationBusinessProcessImpl implements FinishPublicationBusinessProcess {

    /**
     * Shared static logger; warnings cover unreachable hosts, and errors cover missing jobs and
     * failed audit events.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(FinishPublicationBusinessProcessImpl.class);
    private final EventDispatcher eventDispatcher;
    private final OrchestratorBusinessService orchestratorBusinessService;
    private final PublishingJobBusinessService publishingJobBusinessService;
    private final PublishRequestPublishingJobDao publishRequestPublishingJobDao;
    private final WorkPackageDao workPackageDao;
    private final LockingBusinessProcess lockingBusinessProcess;
    private final CacheInvalidationBusinessProcess cacheInvalidationBusinessProcess;

    /**
     * The qualifier selects the cache invalidation bean named cacheInvalidationBusinessProcess,
     * which matters when more than one implementation of that interface is registered.
     */
    @Autowired
    public FinishPublicationBusinessProcessImpl(
            EventDispatcher eventDispatcher,
            OrchestratorBusinessService orchestratorBusinessService,
            PublishingJobBusinessService publishingJobBusinessService,
            PublishRequestPublishingJobDao publishRequestPublishingJobDao,
            WorkPackageDao workPackageDao,
            LockingBusinessProcess lockingBusinessProcess,
            @Qualifier("cacheInvalidationBusinessProcess")CacheInvalidationBusinessProcess cacheInvalidationBusinessProcess
            ) {

        this.eventDispatcher = eventDispatcher;
        this.orchestratorBusinessService = orchestratorBusinessService;
        this.publishingJobBusinessService = publishingJobBusinessService;
        this.publishRequestPublishingJobDao = publishRequestPublishingJobDao;
        this.workPackageDao = workPackageDao;
        this.lockingBusinessProcess = lockingBusinessProcess;
        this.cacheInvalidationBusinessProcess = cacheInvalidationBusinessProcess;

    }

    /**
     * Finishes PublishRequestPublishingJobs simply by updating their state
     * according to the status on the checked in orchestrator.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void finishPublishRequestPublishingJobs(
            Collection<PublishRequestPublishingJob> outstandingJobs, Host targetOrchestrator) {

//      finish all outstanding jobs, first update the job on the source side
//      on the target side we make no changes
        if (!outstandingJobs.isEmpty()) {
            // A failed delta fetch jumps to the catch before the loop starts, so no outstanding
            // job is changed and the transaction still commits.
            try {
//      fetch the delta information from the target side
                PublishRequestPublishingJobs deltaJobs = orchestratorBusinessService
                        .getOutboundRequestPublishingJobStates(targetOrchestrator, outstandingJobs);

                for (PublishRequestPublishingJob outstandingJob : outstandingJobs) {
                    String uuid = outstandingJob.getUuid();
                    // A job without a UUID keeps deltaJob null and is left untouched, as is any
                    // job the target did not report.
                    PublishRequestPublishingJob deltaJob = null;
                    if (uuid != null) {
                        deltaJob = deltaJobs.getForUUID(uuid);
                    }
                    // Only target-side terminal states are copied over; a job the target still
                    // reports as running stays outstanding for a later call.
                    if (deltaJob != null
                            && (deltaJob.getPublishingJobStatus() == PublishingJobStatus.TARGET_FAILED
                            || (deltaJob.getPublishingJobStatus() == PublishingJobStatus.TARGET_PUBLISHED))) {
                        outstandingJob.setMessage(deltaJob.getMessage());
                        // The target status is mapped to its final source-side status instead of
                        // being copied, so the source never stores a TARGET_ state for a finished
                        // job.
                        outstandingJob.setPublishingJobStatus(deltaJob.getPublishingJobStatus().convertTargetToFinal());
                        outstandingJob.setStartedDate(deltaJob.getStartedDate());
                        outstandingJob.setFinishedDate(deltaJob.getFinishedDate());
                        outstandingJob.setPublishResult(deltaJob.getPublishResult());
                        outstandingJob.setTargetRepository(deltaJob.getTargetRepository());
                        // Touching the root work package's status change date records that a job
                        // under it reached a final state.
                        outstandingJob.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
                    }
                }
            } catch (OrchestratorCommunicationException e) {
// this is fine if the checked in host can't currently be contacted
                LOGGER.warn(LogEvents.WARN.COULD_NOT_MONITOR_PUBLISHREQUEST_JOBS, targetOrchestrator.getName());
            }
        }
    }

    /**
     * Looks up the request jobs for a single UUID and finishes those that already completed on the
     * target. No remote host is contacted here.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void finishSelfPublishRequestPublishingJobs(String uuid) {
        Collection<PublishRequestPublishingJob> publishRequestPublishingJobs = publishRequestPublishingJobDao
                .get(Lists.newArrayList(uuid));
        if (!publishRequestPublishingJobs.isEmpty()) {
//      finish all self publishrequests
            for (PublishRequestPublishingJob job : publishRequestPublishingJobs) {
                // Jobs whose status is outside completedOnTarget are skipped, so calling this
                // again after they are finished is harmless.
                if (PublishingJobStatus.completedOnTarget().contains(job.getPublishingJobStatus())) {
                    job.setPublishingJobStatus(job.getPublishingJobStatus().convertTargetToFinal());
                    job.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
                }
            }
        } else {
            // An unknown UUID is only logged; nothing is thrown, so the surrounding transaction
            // still commits.
            LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_PUBLISHING_JOBS, uuid);
        }

    }

    /**
     * Wraps one job in a PublishingJobs so the single-job case follows exactly the same path as
     * the batch method.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void finishPublishingJob(String publishingJobUUID, Host targetOrchestrator)
            throws PortalServerCommunicationException {
        try {
//      get job based on uuid
            PublishingJob publishingJob = this.publishingJobBusinessService.get(publishingJobUUID);
//      provide the list that will hold it
            PublishingJobs publishingJobs = new PublishingJobs(new PublishingJob[]{publishingJob});
            finishPublishingJobs(publishingJobs, targetOrchestrator);
        } catch (ItemNotFoundException e) {
            // A missing job is logged and swallowed. A PortalServerCommunicationException from the
            // batch path still propagates and rolls back the transaction.
            LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_PUBLISHING_JOBS, publishingJobUUID);
        }

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void finishPublishingJobs(PublishingJobs publishingJobs, Host targetOrchestrator)
            throws PortalServerCommunicationException {

        // An empty batch does nothing at all: no host call, no cache invalidation and no events.
        if (!publishingJobs.isEmpty()) {

            LOGGER.debug("Monitoring {} PublishingJobs on host {}",
                    publishingJobs.size(), targetOrchestrator.getAddress());

            // The order below matters: the status update must run first, because
            // createAndAddApprovalJobs acts only on jobs set to PUBLISHED here, and dispatchEvents
            // reads work package states only after every other step is done.
            updatePublishingJobs(publishingJobs);
            createAndAddApprovalJobs(publishingJobs);
            updateWorkPackages(targetOrchestrator, publishingJobs);
            dispatchEvents(publishingJobs);
        }
    }

    /**
     * Sends the distinct root work packages to the target in one call and merges the returned logs
     * into the local packages.
     */
    private void updateWorkPackages(Host targetOrchestrator, PublishingJobs publishingJobs) {
        WorkPackages updateableWorkPackages = new WorkPackages(getWorkPackages(publishingJobs));
        try {
            WorkPackages updateWorkPackages = this.orchestratorBusinessService.getOutboundPublishResults(targetOrchestrator,
                    updateableWorkPackages);

            for (PublishingJob publishingJob : publishingJobs) {
                WorkPackage workPackage = publishingJob.getRootWorkPackage();

                // Packages the target did not return keep their logs as they are; persisted logs
                // are merged only for packages that have an update.
                WorkPackage updateResult = updateWorkPackages.findForId(workPackage.getUuid());
                if (updateResult != null) {
                    // Persisted logs are merged before the target's logs, so the package holds
                    // both sets. The returned reference is the same object that was passed in.
                    workPackage = mergePersistedLogs(workPackage);
                    workPackage.mergeLogs(updateResult.getLogs());
                }
            }
        } catch (OrchestratorCommunicationException oce) {
            // Includes the host name and the exception message; the logs stay unmerged until a
            // later call succeeds.
            LOGGER.warn(LogEvents.WARN.CANNOT_MONITOR_ORCHESTRATOR, targetOrchestrator.getName(), oce.getMessage());
        }
    }

    /**
     * Loads the stored log entries of the package from the DAO and merges them into the in-memory
     * package in place.
     */
    private WorkPackage mergePersistedLogs(WorkPackage pWorkPackage) {
        Collection<WorkPackageLog> persistedWorkPackageLogs = this.workPackageDao
                .getWorkPackageLogsFor(pWorkPackage);
        pWorkPackage.mergeLogs(persistedWorkPackageLogs);
        return pWorkPackage;
    }

    /**
     * Events are raised per distinct root work package, not per job, so three jobs sharing one
     * package produce at most one event.
     */
    private void dispatchEvents(Collection<PublishingJob> publishingJobs) {
        Collection<WorkPackage> updateableWorkPackages = getWorkPackages(publishingJobs);

        for (WorkPackage workPackage : updateableWorkPackages) {
            // A handler failure for one package is logged and the loop goes on; it neither stops
            // later packages nor rolls back the transaction.
            try {
                dispatchEvent(workPackage);
            } catch (EventHandlerException e) {
                LOGGER.error(LogEvents.ERROR.AUDIT_AFTER_PUBLISH_ERROR, e.getMessage());
            }

        }
    }

    /**
     * The HashSet removes duplicates by WorkPackage equality, so jobs that share a root package
     * yield a single entry.
     */
    private Collection<WorkPackage> getWorkPackages(Collection<PublishingJob> publishingJobs) {
        Set<WorkPackage> jobPackages = new HashSet<WorkPackage>();
        for (PublishingJob publishingJob : publishingJobs) {
            jobPackages.add(publishingJob.getRootWorkPackage());
        }
        return jobPackages;
    }

    /**
     * Chooses whether a PublishedPackageEvent is raised from the package state; any other state
     * raises nothing.
     */
    private void dispatchEvent(WorkPackage pWorkPackage) throws EventHandlerException {
        WorkPackageState workPackageState = pWorkPackage.getState();
        switch (workPackageState) {
            case PUBLISHED:
            case PARTIALLY_PUBLISHED:
                // A PUBLISHED or PARTIALLY_PUBLISHED package raises an event only if it has no
                // staging publication date; with a date set, the event is skipped here.
                if (pWorkPackage.getStagingPublicationDate() == null) {
                    eventDispatcher.dispatchEvent(new PublishedPackageEvent(pWorkPackage));
                }
                break;
            case PUBLISHED_TO_STAGING:
                // Staging publication always raises the event, with no date check.
                eventDispatcher.dispatchEvent(new PublishedPackageEvent(pWorkPackage));
                break;
            default:
                break;
        }
    }

    /**
     * Updates the {@link PublishingJob} progress and status information.
     *
     * @param publishingJobs {@link Collection} of {@link PublishingJob} entities
     * @throws PortalServerCommunicationException
     */
    private void updatePublishingJobs(PublishingJobs publishingJobs)
            throws PortalServerCommunicationException {

        // The isDebugEnabled guard skips building the message when debug output is off.
        if (LOGGER.isDebugEnabled() && publishingJobs.size() > 0) {
            LOGGER.debug("updatePublishingJobs({} jobs)", publishingJobs.size());
        }

        for (PublishingJob publishingJob : publishingJobs) {

            // A job counts as done on the source side only when every sub-job has been processed.
            // A job with an empty sub-job list keeps its current target repository.
            if (publishingJob.getProcessedSubJobs() == publishingJob.getPublishRequestPublishingJobs().size()) {

                // Invalidation runs once per job that finishes, so a batch that settles two jobs
                // triggers it twice.
                cacheInvalidationBusinessProcess.invalidate();

                // A single failed sub-job fails the whole job; for example, 3 processed and 1
                // failed gives FAILED, while 3 processed and 0 failed gives PUBLISHED.
                if (publishingJob.getFailedSubJobs() > 0) {
                    publishingJob.setPublishingJobStatus(PublishingJobStatus.FAILED);
                } else {
                    publishingJob.setPublishingJobStatus(PublishingJobStatus.PUBLISHED);
                }
                // the job is finished on source side
                if (!publishingJob.getPublishRequestPublishingJobs().isEmpty()) {
                    // The target repository is taken from the first sub-job the iterator returns;
                    // any other sub-jobs are not consulted.
                    String targetRepo = publishingJob.getPublishRequestPublishingJobs().iterator().next()
                            .getTargetRepository();
                    publishingJob.setTargetRepository(targetRepo);
                }
                // finishJob must come before tryFinishWorkPackage so that pending approvals of a
                // failed job are removed before the package state is checked for unlocking.
                finishJob(publishingJob);
                tryFinishWorkPackage(publishingJob.getRootWorkPackage());
                publishingJob.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
            }
        }
    }

    /**
     * Process the final publishing job status; a failed job removes the pending
     * approvals of its root work package.
     *
     * @param publishingJob
     */

    private void finishJob(PublishingJob publishingJob) {
        // Reads back the status that updatePublishingJobs has just set on the job.
        PublishingJobStatus newStatus = publishingJob.getPublishingJobStatus();
        LOGGER.debug("Job {}: status {}", publishingJob.getUuid(), newStatus);
        if (newStatus == PublishingJobStatus.FAILED) {
            publishingJob.getRootWorkPackage().removePendingApprovals();
        }
    }

    /**
     * Unlocks the workPackage when it has completely finished publishing.
     *
     * @param workPackage
     * @throws PortalServerCommunicationException
     */
    private void tryFinishWorkPackage(WorkPackage workPackage) throws PortalServerCommunicationException {
        // Only FAILED, PUBLISHED and PARTIALLY_PUBLISHED release the lock; a package in
        // PUBLISHED_TO_STAGING or any other state stays locked.
        WorkPackageState state = workPackage.getState();
        if (state == WorkPackageState.FAILED
                || state == WorkPackageState.PUBLISHED
                || state == WorkPackageState.PARTIALLY_PUBLISHED) {
            lockingBusinessProcess.unlockWorkPackage(workPackage);
        }
    }

    /**
     * Check if there is a next step in the approval chain for published packages.
     *
     * @param publishingJobs Collection of {@link PublishingJob} entities that might have approvals associated
     */
    private void createAndAddApprovalJobs(PublishingJobs publishingJobs) {
        // Acts only on jobs whose status is PUBLISHED at this point; failed jobs and jobs not yet
        // settled are skipped.
        for (PublishingJob publishingJob : publishingJobs) {

            LOGGER.debug("createAndAddApprovalJobs publishingJob: {} ", publishingJob.getUuid());

            PublishingJobStatus publishingJobStatus = publishingJob.getPublishingJobStatus();

            if (PublishingJobStatus.PUBLISHED.equals(publishingJobStatus)) {
                LOGGER.trace("PublishingJob {} has been Published", publishingJob.getUuid());
                // startApproval runs only when the job's orchestrator requires approval, while the
                // two steps below run for every published job.
                if (publishingJob.isOrchestratorRequiresApproval()) {
                    startApproval(publishingJob);
                }

                //find all approvalJobs for workpackage and put them as state AWAITING_APPROVAL
                setAllApprovalJobsToAwaitingApproval(publishingJob.getRootWorkPackage());

                // Approve the single approval job when this job is the last in chain
                approveJobIfLastInChain(publishingJob);
            }
        }
    }

    private void startApproval(PublishingJob publishingJob) {
        //Build approvalJobs for all publish requests available.

        for (PublishRequest publishRequest : publishingJob.getRootWorkPackage().getPublishRequests()) {
            //build ApprovalJob
            ApprovalJob job = new ApprovalJob(publishRequest, "somesubject");
            job.setTargetOrchestrator(publishingJob.getTargetOrchestrator());
            job.setApproverUserId("orchestrator");
        }
    }

    /**
     * Promotes only CREATED approval jobs; jobs already awaiting approval, approved or in any
     * other state are left alone.
     */
    private void setAllApprovalJobsToAwaitingApproval(WorkPackage workPackage) {
        //Return all the approval jobs of the workpackage
        Collection<ApprovalJob> approvalJobs = workPackage.getApprovalJobs();

        for (ApprovalJob approvalJob : approvalJobs) {
            LOGGER.trace("PublishingJob {} has been Approved", approvalJob.getUuid());
            if (ApprovalJobState.CREATED.equals(approvalJob.getApprovalJobState())) {
                approvalJob.setApprovalJobState(ApprovalJobState.AWAITING_APPROVAL);
            }
        }
    }

    /**
     * Auto-approval needs both conditions: the job has no child jobs and its root package holds
     * exactly one approval job.
     */
    private void approveJobIfLastInChain(PublishingJob originalPublishingJob) {
        if (originalPublishingJob.getChildJobs().isEmpty()) {
            LOGGER.debug("PublishingJob [{}] is last in chain.", originalPublishingJob.getUuid());

            // Only approve when there's a single ApprovalJob.
            WorkPackage workPackage = originalPublishingJob.getRootWorkPackage();
            Collection<ApprovalJob> approvalJobs = workPackage.getApprovalJobs();
            LOGGER.debug("Workpackage has {} approvalJobs.", approvalJobs.size());

            // With zero or two or more approval jobs nothing is approved; for example, two
            // approval jobs stay in AWAITING_APPROVAL.
            if (approvalJobs.size() == 1) {
                // The loop only fetches the single element of the collection, and that element is
                // set to APPROVED whatever its earlier state was.
                for (ApprovalJob approvalJob : approvalJobs) {
                    approvalJob.setApprovalJobState(ApprovalJobState.APPROVED);
                }
            }
        }
    }

}
