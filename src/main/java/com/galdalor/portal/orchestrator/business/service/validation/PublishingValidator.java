package com.galdalor.portal.orchestrator.business.service.validation;

import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

/**
 * Contains business logic for validating publishing operations.
 */
public interface PublishingValidator {

    /**
     * Validates that the user is allowed to publish.
     * @param user The user to validate against if they are allowed to publish.
     */
    void validatePublishingAuthorised(User user);

    /**
     * Validates that a user is the owner of a workpackage. This is necessary before
     * adding or removing ModelElements to/from it.
     * @param workPackage The workPackage to check
     * @param user The user to check
     */
    void validateWorkPackageOwnerForPublish(WorkPackage workPackage, User user);

}
