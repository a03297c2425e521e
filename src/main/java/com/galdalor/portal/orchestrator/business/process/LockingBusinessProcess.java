package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * Interface for locking {@link WorkPackage}s and {@link PublishRequest}s
 */
public interface LockingBusinessProcess {

    /**
     * Unlocks the {@link WorkPackage}
     * 
     * @param pWorkPackage the {@link WorkPackage} to unlock
     */
    void unlockWorkPackage(final WorkPackage pWorkPackage) throws PortalServerCommunicationException;

    /**
     * Cancels the {@link WorkPackage}
     * 
     * @param pWorkPackage the {@link WorkPackage} to cancel
     */
    void cancelWorkPackage(final WorkPackage pWorkPackage) throws PortalServerCommunicationException;

    /**
     * Rejects the {@link WorkPackage}
     * 
     * @param pWorkPackage the {@link WorkPackage} to reject
     */
    void rejectWorkPackage(final WorkPackage pWorkPackage, final String targetPortalServerBaseUrl) throws PortalServerCommunicationException;

    /**
     * Unlocks the {@link PublishRequest}
     * 
     * @param pPublishRequest the {@link PublishRequest} to unlock
     */
    void unlockPublishRequest(final PublishRequest pPublishRequest) throws PortalServerCommunicationException;

    /**
     * Deletes all the lock resources for the targetPortal
     * 
     * @param host to process
     */
    void unlockPortal(Host host, String targetPortalName)
            throws PortalServerCommunicationException, ItemNotFoundException;
}
