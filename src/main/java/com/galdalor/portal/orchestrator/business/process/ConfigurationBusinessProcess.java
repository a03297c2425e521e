package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;

/**
 * Process for operations on {@link Configuration}
 *
 */
public interface ConfigurationBusinessProcess {

    /**
     * Returns the host to publish a {@link PublishingJob}
     * 
     * @param portalName for which we get the host
     * 
     * @return a host as {@link String}
     */
    String getTargetPortalServerForPublishingJob(String portalName) throws ItemNotFoundException, OrchestratorCommunicationException;

}
