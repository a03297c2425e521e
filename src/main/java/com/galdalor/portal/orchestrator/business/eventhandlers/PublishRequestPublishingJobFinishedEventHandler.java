/*
 * Synchronous handler for PublishRequestPublishingJobFinishedEvent. In editorial mode it takes the
 * job from the event and asks the finish publication process to finish self publish request
 * publishing jobs for that job's UUID, logging at debug level before and after. In non-editorial
 * mode the event is ignored, the opposite of PackagePublishedToTargetEventHandler, which acts only
 * outside editorial mode.
 */
package com.galdalor.portal.orchestrator.business.eventhandlers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.events.PublishRequestPublishingJobFinishedEvent;
import com.galdalor.portal.orchestrator.business.process.FinishPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is synchronous event handler that finishes the related {@link PublishRequestPublishingJob} in editorial mode.
 *
 */
@Component
public class PublishRequestPublishingJobFinishedEventHandler extends AbstractSynchronousEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishRequestPublishingJobFinishedEventHandler.class);

    private ConfigurationBusinessService configurationBusinessService;
    private FinishPublicationBusinessProcess finishPublicationBusinessProcess;

    /**
     * @param pConfigurationBusinessService
     *            {@link ConfigurationBusinessService}
     * @param pFinishPublicationBusinessProcess
     *            {@link FinishPublicationBusinessProcess}
     */
    @Autowired
    public PublishRequestPublishingJobFinishedEventHandler(ConfigurationBusinessService pConfigurationBusinessService,
        FinishPublicationBusinessProcess pFinishPublicationBusinessProcess) {
        // Registers PublishRequestPublishingJobFinishedEvent as the handled event class with the
        // synchronous base handler.
        super(PublishRequestPublishingJobFinishedEvent.class);
        configurationBusinessService = pConfigurationBusinessService;
        finishPublicationBusinessProcess = pFinishPublicationBusinessProcess;
    }

    @Override
    public void handleEvent(Event event) throws EventHandlerException {
        // Events of other types are ignored.
        if (event instanceof PublishRequestPublishingJobFinishedEvent) {
            PublishRequestPublishingJobFinishedEvent jobEvent = (PublishRequestPublishingJobFinishedEvent) event;

            // The mode is checked on every event rather than once at construction.
            if (configurationBusinessService.isEditorial()) {
                finishJob(jobEvent.getPublishRequestPublishingJob());
            }
        }
    }

    private void finishJob(PublishRequestPublishingJob job) {
        // Only the job's UUID is passed on; a null job from the event throws a
        // NullPointerException here.
        LOGGER.debug("Finishing job with UUID=" + job.getUuid());
        finishPublicationBusinessProcess.finishSelfPublishRequestPublishingJobs(job.getUuid());
        // Written only when the finish call returns; any runtime exception from it propagates out
        // of handleEvent, and this line is skipped.
        LOGGER.debug("Job with UUID=" + job.getUuid() + " finished");
    }
}
