package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * Interface for publish preparation and execution operations for inbound
 * {@link PublishingJob}.
 *
 */
public interface PublishBusinessProcess {

    /**
     * @param workPackage {@link WorkPackage} to publish.
     */
    public boolean publishNext(final WorkPackage workPackage) throws EventHandlerException;

}
