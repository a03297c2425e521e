package com.galdalor.portal.orchestrator.business.service.validation.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.validation.ApprovalValidator;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.security.User;

import org.springframework.stereotype.Component;

/**
 * Validates authorization of WorkPackage approval or revoke requests.
 */
@Component("approvalValidator")
public class ApprovalValidatorImpl implements ApprovalValidator {
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ApprovalValidatorImpl.class);

    /**
     * Validate that an {@link ApprovalJob} can be revoked. This means that the user revoking it
     * has either approver, publisher or admin rights and the status of the work package is
     * in progress.
     *
     * @param pOriginalApprovalJob The approvalJob to check
     * @param revoker              The user who is trying to revoke it
     * @throws InvalidWorkPackageActionException When this job cannot be revoked by this user.
     */
    @Override
    public void validateForRevoke(ApprovalJob pOriginalApprovalJob, User revoker)
            throws InvalidWorkPackageActionException {
        String ownerId = pOriginalApprovalJob.getRootWorkPackage().getOwnerUserId();
        // The owner check runs before the role check, so a non-owner without admin rights fails
        // with the cancel warning even if they lack every role too.
        if (!ownerId.equals(revoker.getUsername()) && !revoker.hasAdminRole()) {
            LOGGER.warn(LogEvents.WARN.USER_ATTEMPTED_TO_CANCEL, revoker, ownerId);
            throw new OrchestratorNotAllowedException("You cannot cancel somebody else's workpackage.");
        }
        // Admins pass both checks, and an owner still needs the approver, publisher or admin role
        // to revoke.
        if (!revoker.isApprover() && !revoker.isPublisher() && !revoker.hasAdminRole()) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_FOR_REVOKE_FAILED_USER_NOT_ALLOWED, revoker.getUsername());
            throw new OrchestratorNotAllowedException("User is not allowed to approve or publish");
        }
        // Revoke looks only at the job's direct work package and ignores any publish request,
        // unlike approval, which can fall back to the request's package.
        if (pOriginalApprovalJob.getWorkPackage() == null) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_FOR_REVOKE_JOB_NOT_IN_PACKAGE, pOriginalApprovalJob.getUuid());
            throw new InvalidWorkPackageActionException(
                    "Can only revoke an ApprovalJob that is directly related to a WorkPackage");
        } else {
            WorkPackage workPackage = pOriginalApprovalJob.getWorkPackage();
            if (!workPackage.isInProgress()) {
                LOGGER.error(LogEvents.ERROR.VALIDATION_FOR_REVOKE_JOB_NOT_IN_PROGRESS,
                             pOriginalApprovalJob.getUuid(), workPackage.getState());
                throw new InvalidWorkPackageActionException(
                        "ApprovalJob: " + pOriginalApprovalJob.getUuid() + "  cannot be revoked because its WorkPackage " +
                                "is in state: " + workPackage.getState());
            }
        }
    }

    /**
     * This is only a role check; it does not look at the job or at who owns the work package.
     */
    private void validateApprovalAuthorised(User user) {
        if (!user.isApprover()) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_APPROVAL_USER_IS_NOT_APPROVER, user.getUsername());
            throw new OrchestratorNotAllowedException("User is not in any approver groups");
        }
    }

    /**
     * Validates that an approvalJob can be acted upon. This means that the user can approve or reject
     * the workpackage, the status is the correct one for approving i.e. {@link  WorkPackageState#PUBLISHED_TO_STAGING},
     * and the approver is not the same user as the person who originally requested it.
     *
     * @param pOriginalApprovalJob The ApprovalJob to be validated.
     * @param approver             The approver who is trying to approve or reject this workpackage.
     * @throws InvalidWorkPackageActionException When the user cannot approve/reject this job.
     */
    @Override
    public void validateForApproval(ApprovalJob pOriginalApprovalJob, User approver)
            throws InvalidWorkPackageActionException {
        //Check user is allowed to approve
        validateApprovalAuthorised(approver);
        //Check the approvalJob workpackage can be approved.
        WorkPackage workPackage;

        // The work package is taken from the job itself, or else from its publish request; a job
        // with neither is rejected before any state check.
        if (pOriginalApprovalJob.getWorkPackage() == null) {
            if (pOriginalApprovalJob.getPublishRequest() == null) {
                LOGGER.error(LogEvents.ERROR.VALIDATION_APPROVAL_MISSING_PUBLISHING_REQUEST,
                             pOriginalApprovalJob.getUuid());
                throw new OrchestratorRuntimeException(
                        "WorkPackage and PublishRequest are not set for ApprovalJob" + pOriginalApprovalJob.getUuid());
            } else {
                workPackage = pOriginalApprovalJob.getPublishRequest().getWorkPackage();
            }
        } else {
            workPackage = pOriginalApprovalJob.getWorkPackage();
        }
        // Only a package in PUBLISHED_TO_STAGING can be approved or rejected; every other state
        // fails, whatever the approver's roles.
        if (workPackage.getState() != WorkPackageState.PUBLISHED_TO_STAGING) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_APPROVAL_WORK_PACKAGE_ILLEGAL_STATE, workPackage.getState());
            throw new InvalidWorkPackageActionException(
                    "ApprovalJob: " + pOriginalApprovalJob.getUuid() + " cannot be approved or rejected because its " +
                            "WorkPackage is in state: " + workPackage.getState());
        }
        //Check the owner of the workpackage isn't the same as the approver.
        String publisherName = workPackage.getOwnerUserId();
        // The approver must be neither the package owner nor the user who requested the publish,
        // so approval always needs a second person. An admin role gives no exemption here.
        PublishRequest publishRequest = pOriginalApprovalJob.getPublishRequest();
        //Check if there is a pending publish request which was initiated by the user or if the work package was published by user.
        if ((approver.getUsername().equals(publisherName)) || (publishRequest != null && approver.getUsername().equals(
                publishRequest.getRequesterUserId()))) {
            // This branch logs the missing-publishing-request event even though it is the
            // self-approval case, so log searches for that event also find self-approval refusals.
            LOGGER.error(LogEvents.ERROR.VALIDATION_APPROVAL_MISSING_PUBLISHING_REQUEST,
                         pOriginalApprovalJob.getUuid());
            throw new OrchestratorNotAllowedException("User can't approve or reject his own WorkPackage or " +
                    "PublishRequest");
        }
    }
}
