package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;

/**
 * Interface for outbound monitoring operations
 *
 */
public interface OutboundMonitoringBusinessProcess {

    /**
     * Runs the outbound monitoring.
     */
    void monitoring() throws PortalServerCommunicationException;

}
