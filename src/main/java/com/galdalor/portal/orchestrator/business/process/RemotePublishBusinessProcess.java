package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Business process for publishing.
 *
 */
public interface RemotePublishBusinessProcess {

    /**
     * Publishes WorkPackage
     *
     * @param workPackage {@link WorkPackage} for publishing.
     */
    void publishWorkPackage(WorkPackage workPackage) throws ItemNotFoundException, OrchestratorCommunicationException, IOException, InvalidWorkPackageActionException, JAXBException, PortalServerCommunicationException;

    /**
     * Starts remote publishing for {@link WorkPackage}
     *
     * @param workPackage {@link WorkPackage} for publishing
     * @param user {@link User} for publishing
     */
    void startPublicationOfWorkPackage(WorkPackage workPackage, User user) throws ItemNotFoundException, OrchestratorCommunicationException, PortalServerCommunicationException, IOException, InvalidWorkPackageActionException;

    /**
     * Monitors scheduled {@link WorkPackage}s for remote publishing.
     *
     */
    void monitorScheduledWorkPackages() throws Exception;
}
