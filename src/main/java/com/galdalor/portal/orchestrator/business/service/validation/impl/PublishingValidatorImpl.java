/*
 * Rejects publishing actions by logging an error event with the username and then throwing
 * OrchestratorNotAllowedException. One check requires the user to be a publisher, and the other
 * requires the user to own the work package. Both return normally when their check passes.
 */
package com.galdalor.portal.orchestrator.business.service.validation.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.validation.PublishingValidator;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

import org.springframework.stereotype.Component;

/**
 * Validates authorization of publishing operations.
 */
@Component("publishingValidator")
public class PublishingValidatorImpl implements PublishingValidator {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishingValidatorImpl.class);

    @Override
    public void validatePublishingAuthorised(User user) {
        // Only the publisher flag is consulted here, so approver or admin rights alone do not
        // allow publishing.
        if (!user.isPublisher()) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_PUBLISHING_WORK_PACKAGE_USER_NOT_PUBLISHER, user.getUsername());
            throw new OrchestratorNotAllowedException("User is not in any groups that are allowed to publish");
        }
    }

    @Override
    public void validateWorkPackageOwnerForPublish(WorkPackage pWorkPackage, User user) {
        // The ownership check is skipped, and the call passes, when the work package has no owner
        // id or the user is null. For example, an owner of null with user "bob" passes.
        if (pWorkPackage.getOwnerUserId() != null && user != null && !pWorkPackage.getOwnerUserId()
                .equals(user.getUsername())) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_PUBLISHING_WORK_PACKAGE_USER_NOT_OWNER, user.getUsername());
            throw new OrchestratorNotAllowedException("Not allowed to modify somebody else's work package");
        }
    }
}
