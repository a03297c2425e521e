/*
 * Asynchronous handler for PackagePublishedToTargetEvent, which
 * IncomingWorkPackageFileEventHandler dispatches once a package reaches a published state. Outside
 * editorial mode it triggers a cache invalidation; in editorial mode the event has no effect.
 */
package com.galdalor.portal.orchestrator.business.eventhandlers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractAsynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.events.PackagePublishedToTargetEvent;
import com.galdalor.portal.orchestrator.business.process.cacheinvalidation.CacheInvalidationBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This is asynchronous event handler that does cache invalidation if it is not Editorial.
 *
 */
@Component
public class PackagePublishedToTargetEventHandler extends AbstractAsynchronousEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PackagePublishedToTargetEventHandler.class);

    private CacheInvalidationBusinessProcess cacheInvalidationBusinessProcess;
    private ConfigurationBusinessService configurationBusinessService;

    /**
     * @param pCacheInvalidationBusinessProcess
     *            {@link CacheInvalidationBusinessProcess}
     * @param pConfigurationBusinessService
     *            {@link ConfigurationBusinessService}
     */
    @Autowired
    public PackagePublishedToTargetEventHandler(@Qualifier("cacheInvalidationBusinessProcess") CacheInvalidationBusinessProcess pCacheInvalidationBusinessProcess, ConfigurationBusinessService pConfigurationBusinessService) {
        // The base handler is given the handled event class, and the injected cache process is the
        // bean selected by the cacheInvalidationBusinessProcess qualifier.
        super(PackagePublishedToTargetEvent.class);
        cacheInvalidationBusinessProcess = pCacheInvalidationBusinessProcess;
        configurationBusinessService = pConfigurationBusinessService;
    }

    @Override
    public void handleEvent(Event event) throws EventHandlerException {

        // Other event types pass through without action.
        if (event instanceof PackagePublishedToTargetEvent) {
            // Do cache invalidation only for non-editorial mode
            if (!configurationBusinessService.isEditorial()) {
                // The editorial flag is read for each event, and invalidate takes no arguments, so
                // the call is not limited to the package carried by the event.
                cacheInvalidationBusinessProcess.invalidate();
            }
        }
    }
}
