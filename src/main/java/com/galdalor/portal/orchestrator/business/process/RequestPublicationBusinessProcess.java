package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

/**
 * Business process for requesting publication of {@link WorkPackage}s.
 *
 */
public interface RequestPublicationBusinessProcess {

    /**
     * Adds a {@link PublishRequest} for the given {@link WorkPackage}.
     *
     * @param pWorkPackageUUID of the {@link WorkPackage} to update
     * @param pTargetPortalServerBaseUrl target part of the publish request
     * @param pPublishRequest {@link PublishRequest} to add
     * @param pUser who requests the addition
     * @return the created {@link PublishRequest}
     */
    PublishRequest addPublishRequest(final String pWorkPackageUUID, final String pTargetPortalServerBaseUrl, final PublishRequest pPublishRequest,
                                     final User pUser) throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException;

    /**
     * Adds the publish requests for the given {@link WorkPackage} for the dependent content.
     *
     * @param workPackageUUID of the {@link WorkPackage} to update
     * @param targetPortalServerBaseUrl used for the publish requests
     * @param user who wants to add the dependent content publish requests
     * @return the updated {@link WorkPackage} including the newly created dependent content publish requests
     */
    WorkPackage addPublishRequestsForDependentContent(final String workPackageUUID, final String targetPortalServerBaseUrl, final User user)
            throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException;

    /**
     * Deletes the {@link PublishRequest} with the given UUID.
     *
     * @param pPublishRequestUUID of the {@link PublishRequest} to delete
     * @param pUser who deletes the {@link PublishRequest}
     */
    void deletePublishRequest(final String pPublishRequestUUID, final User pUser) throws ItemNotFoundException, InvalidWorkPackageActionException, PortalServerCommunicationException;

}
