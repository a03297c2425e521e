package com.galdalor.portal.orchestrator.business.service.validation;

import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.security.User;

/**
 * Validates authorization of WorkPackage approval or revoke requests.
 */
public interface ApprovalValidator {
    /**
     * Validate that an {@link ApprovalJob} can be revoked. This means that the user revoking it
     * has either approver, publisher or admin rights and the status of the work package is
     * in progress.
     *
     * @param approvalJob The approvalJob to check
     * @param revoker     The user who is trying to revoke it
     * @throws InvalidWorkPackageActionException When this job cannot be revoked by this user.
     */
    void validateForRevoke(ApprovalJob approvalJob, User revoker) throws InvalidWorkPackageActionException;

    /**
     * Validates that an approvalJob can be acted upon. This means that the user can approve or reject
     * the workpackage, the status is the correct one for approving i.e. {@link  WorkPackageState#PUBLISHED_TO_STAGING}
     * and the approver is not the same user as the person who originally requested it.
     *
     * @param originalApprovalJob The ApprovalJob to be validated.
     * @param approver            The approver who is trying to approve or reject this workpackage.
     * @throws InvalidWorkPackageActionException When the user cannot approve/reject this job.
     *
     */
    void validateForApproval(ApprovalJob originalApprovalJob, User approver) throws InvalidWorkPackageActionException;
}
