/*
 * Synchronous handler for PublishingJobFinishedEvent. In editorial mode it finishes the reported
 * publishing job, but only when the job's status is in the completed-on-target set. The finish
 * call gets the job UUID and the orchestrator configuration looked up by the configured name.
 * Communication failures are logged and swallowed, so handleEvent still returns normally.
 */
package com.galdalor.portal.orchestrator.business.eventhandlers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.events.PublishingJobFinishedEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.FinishPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is synchronous event handler that calls {@link FinishPublicationBusinessProcess#finishPublishingJob} in editorial
 * mode.
 *
 */
@Component
public class PublishingJobFinishedEventHandler extends AbstractSynchronousEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishingJobFinishedEventHandler.class);

    private ConfigurationBusinessService configurationBusinessService;
    private FinishPublicationBusinessProcess finishPublicationBusinessProcess;

    /**
     * @param pConfigurationBusinessService
     *            {@link ConfigurationBusinessService}
     * @param pFinishPublicationBusinessProcess
     *            {@link FinishPublicationBusinessProcess}
     */
    @Autowired
    public PublishingJobFinishedEventHandler(ConfigurationBusinessService pConfigurationBusinessService,
        FinishPublicationBusinessProcess pFinishPublicationBusinessProcess) {
        // Registers PublishingJobFinishedEvent as the handled event class with the synchronous
        // base handler.
        super(PublishingJobFinishedEvent.class);
        configurationBusinessService = pConfigurationBusinessService;
        finishPublicationBusinessProcess = pFinishPublicationBusinessProcess;
    }

    @Override
    public void handleEvent(Event event) throws EventHandlerException {
        if (event instanceof PublishingJobFinishedEvent) {
            PublishingJobFinishedEvent jobEvent = (PublishingJobFinishedEvent) event;
            // The job is read before the mode check, although it is used only in editorial mode.
            PublishingJob publishingJob = jobEvent.getPublishingJob();

            if (configurationBusinessService.isEditorial()) {
                finishPublication(publishingJob);
            }
        }
    }

    private void finishPublication(PublishingJob publishingJob) {
        LOGGER.debug("Finishing work package publication");

        // Jobs whose status is outside completedOnTarget are skipped; only the debug line above is
        // logged for them.
        if (PublishingJobStatus.completedOnTarget().contains(publishingJob.getPublishingJobStatus())) {
            try {
                // The orchestrator argument is resolved in two steps: getName supplies the
                // configured name, and getOrchestrator looks up the entry for that name.
                finishPublicationBusinessProcess.finishPublishingJob(publishingJob.getUuid(), configurationBusinessService.getOrchestrator(configurationBusinessService.getName()));
            } catch (PortalServerCommunicationException e) {
                // Only PortalServerCommunicationException is caught; it is logged with the job
                // UUID and the exception and not rethrown, while other exceptions propagate out of
                // handleEvent.
                LOGGER.error(LogEvents.ERROR.COULD_NOT_FINISH, new Object[]{publishingJob.getUuid(), e});
            }
        }
    }
}
