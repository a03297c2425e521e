/*
 * Applies approver decisions to approval jobs on an editorial instance and carries out what each
 * decision requires. updateApprovalJobStatus first validates the request and loads the stored job.
 * It then checks the user's rights through ApprovalValidator and copies the update onto the stored
 * job. Depending on the new state, it publishes the work package, advances a page approval, or
 * unlocks the package and cancels the job on other orchestrators, and it then dispatches an audit
 * event. revokeAllinPortal calls that same method to revoke every approval job in progress for a
 * portal, then unlocks the portal.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.auditing.events.ApprovedPackageEvent;
import com.galdalor.portal.orchestrator.business.auditing.events.RejectedPackageEvent;
import com.galdalor.portal.orchestrator.business.auditing.events.RevokedPackageEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.ApprovalBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.RemotePublishBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.ApprovalJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.business.service.validation.ApprovalValidator;
import com.galdalor.portal.orchestrator.business.service.validation.util.InputValidatorUtils;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.io.IOException;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class for the approval process within publishing.
 */
@Component("approvalBusinessProcess")
public class ApprovalBusinessProcessImpl implements ApprovalBusinessProcess {

    private static final StrictLogger LOGGER =
            LoggerFactory.OT.logger(ApprovalBusinessProcessImpl.class);

    private final ApprovalJobBusinessService approvalJobBusinessService;
    private final WorkPackageBusinessService workPackageService;
    private final ConfigurationBusinessService configurationService;
    private final PublishingJobBusinessService publishJobBusinessService;
    private final OrchestratorBusinessService orchestratorService;
    private final LockingBusinessProcess lockingBusinessProcess;
    /**
     * Used only on the APPROVED branch, and only when the job has a work package.
     */
    private final RemotePublishBusinessProcess remotePublishBusinessProcess;
    private final ApprovalValidator approvalValidator;
    private final EventDispatcher eventDispatcher;

    /**
     * Constructor.
     *
     * @param pApprovalJobBusinessService approval service instance
     * @param pWorkPackageService         work-package business service instance
     * @param pPublishingJobBusinessService publishing job business service instance
     * @param pConfigurationBusinessService configuration business service instance
     * @param pOrchestratorBusinessService orchestrator business service instance
     * @param pLockingBusinessProcess locking service instance
     * @param pRemotePublicationProcess remote publish service instance
     * @param pApprovalValidator approval validator instance
     * @param pEventDispatcher EventDispatcher
     */
    @Autowired
    public ApprovalBusinessProcessImpl(
            final ApprovalJobBusinessService pApprovalJobBusinessService,
            final WorkPackageBusinessService pWorkPackageService,
            final ConfigurationBusinessService pConfigurationBusinessService,
            final PublishingJobBusinessService pPublishingJobBusinessService,
            final OrchestratorBusinessService pOrchestratorBusinessService,
            final LockingBusinessProcess pLockingBusinessProcess,
            final RemotePublishBusinessProcess pRemotePublicationProcess,
            final ApprovalValidator pApprovalValidator,
            final EventDispatcher pEventDispatcher) {
        approvalJobBusinessService = pApprovalJobBusinessService;
        workPackageService = pWorkPackageService;
        configurationService = pConfigurationBusinessService;
        publishJobBusinessService = pPublishingJobBusinessService;
        orchestratorService = pOrchestratorBusinessService;
        lockingBusinessProcess = pLockingBusinessProcess;
        remotePublishBusinessProcess = pRemotePublicationProcess;
        approvalValidator = pApprovalValidator;
        eventDispatcher = pEventDispatcher;
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions such as IOException or JAXBException
     * roll back the transaction as well, which Spring otherwise commits on.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateApprovalJobStatus(String pApprovalJobID, ApprovalJob pUpdateJob, User user)
            throws ItemNotFoundException, OrchestratorCommunicationException,
            InvalidWorkPackageActionException,
            IOException, JAXBException,
            PortalServerCommunicationException, EventHandlerException {
        // Validation comes first, so a non-editorial instance, a blank id or username, or a
        // missing target state fails before anything is read or written.
        validateInputForUpdateApprovalJob(pApprovalJobID, pUpdateJob, user);
        // The approver on the update is always taken from the logged-in user, replacing whatever
        // the caller set on the update job.
        pUpdateJob.setApproverUserId(user.getUsername());
        ApprovalJob originalApprovalJob = approvalJobBusinessService.get(pApprovalJobID);
        String approverId = user.getUsername();
        // Only four states are acted on; any other state passes validation but does nothing beyond
        // setting the approver id on the update object.
        if (pUpdateJob.getApprovalJobState() == ApprovalJobState.APPROVED) {
            approvalValidator.validateForApproval(originalApprovalJob, user);
            approvalJobBusinessService.updateJob(originalApprovalJob, pUpdateJob);
            // A job with no work package belongs to a page approval: nothing is published and no
            // event is dispatched. Otherwise the package is published and an APPROVED event
            // follows.
            if (originalApprovalJob.getWorkPackage() == null) {
                handleApprovalOnPage(originalApprovalJob);
            } else {
                remotePublishBusinessProcess.publishWorkPackage(originalApprovalJob.getWorkPackage());
                dispatchEvent(originalApprovalJob.getWorkPackage(), ApprovalJobState.APPROVED, approverId);
            }
        } else if (pUpdateJob.getApprovalJobState() == ApprovalJobState.REJECTED) {
            approvalValidator.validateForApproval(originalApprovalJob, user);
            approvalJobBusinessService.updateJob(originalApprovalJob, pUpdateJob);
            // Unlocking happens before the event is dispatched; for a job without a work package,
            // both the unlock and the event do nothing.
            unlockAfterRejectOrRevoke(originalApprovalJob, pUpdateJob.getApprovalJobState());
            dispatchEvent(originalApprovalJob.getWorkPackage(), ApprovalJobState.REJECTED, approverId);
        } else if (pUpdateJob.getApprovalJobState() == ApprovalJobState.REVOKED) {
            // Revoking is checked with its own validator rule, separate from the rule used for
            // approve and reject.
            approvalValidator.validateForRevoke(originalApprovalJob, user);
            approvalJobBusinessService.updateJob(originalApprovalJob, pUpdateJob);
            unlockAfterRejectOrRevoke(originalApprovalJob, pUpdateJob.getApprovalJobState());
            dispatchEvent(originalApprovalJob.getWorkPackage(), ApprovalJobState.REVOKED, approverId);
        } else if (ApprovalJobState.AWAITING_APPROVAL.equals(pUpdateJob.getApprovalJobState())) {
            approvalValidator.validateForApproval(originalApprovalJob, user);
            approvalJobBusinessService.updateJob(originalApprovalJob, pUpdateJob);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void revokeAllinPortal(String portalName, User user) throws PortalServerCommunicationException,
            ItemNotFoundException {
        // In-progress packages are looked up by this portal server host's name together with the
        // portal name, and the same host is used for the final portal unlock.
        Host host = configurationService.getPortalServerHost();
        try {
            WorkPackages workPackages = workPackageService.getInProgress(host.getName(), portalName);
            for (WorkPackage workPackage : workPackages) {
                for (ApprovalJob approvalJob : workPackage.getApprovalJobs()) {
                    // A new ApprovalJob that carries only the REVOKED state serves as the update
                    // for each stored job.
                    final ApprovalJob updateJob = new ApprovalJob();
                    updateJob.setApprovalJobState(ApprovalJobState.REVOKED);
                    // Each approval job of every work package in progress for the portal is
                    // revoked through the normal update path, which also unlocks it and notifies
                    // other orchestrators. A job that fails is logged, and the others are still
                    // revoked.
                    try {
                        updateApprovalJobStatus(approvalJob.getUuid(), updateJob, user);
                    } catch (Exception e) {
                        LOGGER.warn(LogEvents.WARN.COULD_NOT_UNLOCK_ON_REMOTE_ORCHESTRATOR, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A failure while fetching or iterating the packages ends the loop early, but it is
            // only logged.
            LOGGER.warn(LogEvents.WARN.COULD_NOT_UNLOCK_ON_REMOTE_ORCHESTRATOR, e.getMessage());
        }
        // Runs whatever happened in the loop, including when no package was found or every revoke
        // failed.
        lockingBusinessProcess.unlockPortal(host, portalName);
    }

    private void dispatchEvent(WorkPackage pWorkPackage, ApprovalJobState pApprovalJobState, String pApproverId)
            throws EventHandlerException {
        // A null work package, as in a page approval, or a null state dispatches nothing.
        if (pWorkPackage != null && pApprovalJobState != null) {
            switch (pApprovalJobState) {
                case REJECTED:
                    eventDispatcher.dispatchEvent(new RejectedPackageEvent(pWorkPackage, pApproverId));
                    break;
                case REVOKED:
                    eventDispatcher.dispatchEvent(new RevokedPackageEvent(pWorkPackage, pApproverId));
                    break;
                case APPROVED:
                    eventDispatcher.dispatchEvent(new ApprovedPackageEvent(pWorkPackage, pApproverId));
                    break;
                // AWAITING_APPROVAL and any other state fall through without an event.
                default:
            }
        }
    }

    /**
     * Called for an approved job that has no work package. It searches the root work package's
     * publishing jobs for one that targets the same orchestrator as the approval job. When every
     * approval on that publishing job is granted, it sets the root package's approval job to
     * AWAITING_APPROVAL.
     */
    private void handleApprovalOnPage(ApprovalJob approvalJob) {
        LOGGER.debug("handleApprovalOnPage({})", approvalJob.getUuid());
        WorkPackage rootWorkPackage = approvalJob.getRootWorkPackage();
        LOGGER.debug("Root workpackage is '{}'", rootWorkPackage.getUuid());

        PublishingJob matchingPubJob = null;
        LOGGER.debug("looking for publishingjob for orchestrator '{}'", approvalJob.getTargetOrchestrator().getName());
        // The loop does not stop at the first match, so if several publishing jobs target the same
        // orchestrator, the last one is used.
        for (PublishingJob candidate : rootWorkPackage.getPublishingJobs()) {
            LOGGER.debug("candidate: publishingjob for '{}'", candidate.getTargetOrchestrator().getName());
            if (candidate.getTargetOrchestrator().equals(approvalJob.getTargetOrchestrator())) {
                LOGGER.debug("found matching job.");
                matchingPubJob = candidate;
            }
        }
        LOGGER.debug("Matched: '{}'", matchingPubJob == null ? "null" : matchingPubJob.getUuid());

        // If no publishing job matched, or any of its approvals is still pending, nothing changes.
        if (matchingPubJob != null && approvalJobBusinessService.isAllApproved(matchingPubJob)) {
            Collection<ApprovalJob> approvalJobs = rootWorkPackage.getApprovalJobs();
            // More than one approval job on the root package is refused with an exception, which
            // rolls back the caller's whole update under its rollbackFor setting.
            if (approvalJobs.size() > 1) {
                LOGGER.error(LogEvents.ERROR.MULTIPLE_APPROVALS, rootWorkPackage.getUuid());
                throw new OrchestratorNotAllowedException("Multiple approvaljobs for workpackage "
                                                                  + "not supported in this version");
            } else {
                // With zero or one job, this sets that job, if present, to AWAITING_APPROVAL on
                // the loaded entity.
                for (ApprovalJob nextJob : approvalJobs) {
                    LOGGER.debug("Set status on approvaljob '{}' for workpackage '{}'", nextJob.getUuid(),
                            rootWorkPackage.getUuid());
                    nextJob.setApprovalJobState(ApprovalJobState.AWAITING_APPROVAL);
                }
            }
        }
    }

    private void validateInputForUpdateApprovalJob(String pApprovalJobId, ApprovalJob pDeltaJob, User user) {
        LOGGER.debug("enter validateInputForUpdateApprovalJob for [{}], new state [{}]", pApprovalJobId,
                pDeltaJob == null ? "UNDEFINED" : pDeltaJob.getApprovalJobState());
        // The editorial check runs before the field checks, and both dereference user, so user
        // must not be null.
        if (!configurationService.isEditorial()) {
            LOGGER.warn(LogEvents.WARN.UPDATE_APPROVALJOB_OUTSIDE_OF_EDITORIAL, user.getUsername());
            throw new OrchestratorNotAllowedException("ApprovalJobs can only be updated in editorial");
        } else {
            InputValidatorUtils.validateField("approval job Id", pApprovalJobId);
            InputValidatorUtils.validateField("username", user.getUsername());

            // A null update or a null state is rejected here, which lets the caller branch on the
            // state without null checks.
            if (pDeltaJob == null || pDeltaJob.getApprovalJobState() == null) {
                LOGGER.error(LogEvents.ERROR.UPDATE_APPROVAL_JOB_OR_JOB_STATE_IS_MISSING);
                throw new OrchestratorIllegalArgumentException(
                        "update for ApprovalJob and its ApprovalJobState must be set");
            }
        }
    }

    /**
     * Does nothing for jobs without a work package.
     */
    private void unlockAfterRejectOrRevoke(ApprovalJob approvalJob, final ApprovalJobState approvalJobState)
            throws PortalServerCommunicationException {
        WorkPackage workPackage = approvalJob.getWorkPackage();
        if (workPackage != null) {
            LOGGER.debug("enter postRejectOrRevoke");
            if (approvalJobState == ApprovalJobState.REJECTED) {
                // Reject passes the job's description to the locking process; revoke cancels the
                // package instead.
                lockingBusinessProcess.rejectWorkPackage(workPackage, approvalJob.getDescription());
            } else if (approvalJobState == ApprovalJobState.REVOKED) {
                lockingBusinessProcess.cancelWorkPackage(workPackage);
            }
            // Target orchestrators are collected from the package's publishing jobs into a Hosts
            // list.
            Hosts targetOrchestrators = new Hosts();
            publishJobBusinessService.addPublishingTargetOrchestratorsToHostList(workPackage.getPublishingJobs(),
                    targetOrchestrators);
            for (Host targetOrchestrator : targetOrchestrators) {
                // This orchestrator is skipped by comparing names with its own configured name.
                // Each other target is looked up again in configuration by name, and that
                // configured host, not the host from the publishing job, receives the cancel call.
                if (!targetOrchestrator.getName().equals(configurationService.getName())) {
                    Host configurationOrchestrator = configurationService.getOrchestrator(targetOrchestrator.getName());
                    orchestratorService.cancelApprovalJob(configurationOrchestrator, approvalJob);
                }
            }
        }
    }
}
