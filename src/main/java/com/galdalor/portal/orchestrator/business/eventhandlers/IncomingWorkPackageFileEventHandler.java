/*
 * Asynchronous handler for incoming work package file events. It extracts a work package from the
 * file named in the event and publishes it step by step until the publish process reports nothing
 * left. It then reloads the package by UUID and, if the stored state is one of the published
 * states, dispatches a PackagePublishedToTargetEvent, which PackagePublishedToTargetEventHandler
 * consumes. When extraction yields no package, nothing is published or dispatched.
 */
package com.galdalor.portal.orchestrator.business.eventhandlers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractAsynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.events.IncomingWorkPackageFileEvent;
import com.galdalor.portal.orchestrator.business.events.PackagePublishedToTargetEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.BundleBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.PublishBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is asynchronous event handler that unbundles and publishes incoming work package bundles using work package
 * unbundler and business processes.
 */
@Component
public class IncomingWorkPackageFileEventHandler extends AbstractAsynchronousEventHandler {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(IncomingWorkPackageFileEventHandler.class);

    private PublishBusinessProcess publishBusinessProcess;
    private BundleBusinessProcess bundleBusinessProcess;
    private WorkPackageBusinessService workPackageBusinessService;
    private EventDispatcher eventDispatcher;

    /**
     * @param pPublishBusinessProcess
     *            {@link PublishBusinessProcess}
     * @param pBundleBusinessProcess
     *            {@link BundleBusinessProcess}
     * @param pWorkPackageBusinessService
     *            {@link WorkPackageBusinessService}
     * @param pEventDispatcher
     *            {@link EventDispatcher}
     */
    @Autowired
    public IncomingWorkPackageFileEventHandler(PublishBusinessProcess pPublishBusinessProcess,
            BundleBusinessProcess pBundleBusinessProcess, WorkPackageBusinessService pWorkPackageBusinessService,
            EventDispatcher pEventDispatcher) {
        // Gives the asynchronous base handler the single event class this handler is built for.
        super(IncomingWorkPackageFileEvent.class);
        publishBusinessProcess = pPublishBusinessProcess;
        bundleBusinessProcess = pBundleBusinessProcess;
        workPackageBusinessService = pWorkPackageBusinessService;
        eventDispatcher = pEventDispatcher;
    }

    @Override
    public void handleEvent(Event event) throws EventHandlerException {
        // Events of any other type are ignored without logging.
        if (event instanceof IncomingWorkPackageFileEvent) {

            IncomingWorkPackageFileEvent iwpEvent = (IncomingWorkPackageFileEvent) event;
            LOGGER.debug("Processing " + iwpEvent.getFilename());
            WorkPackage workPackage;
            // Extraction is keyed only by the file name carried in the event; a null result skips
            // everything below.
            workPackage = bundleBusinessProcess.extractWorkPackageBundle(iwpEvent.getFilename());

            if (workPackage != null) {
                boolean hasNext = true;
                // There is no cap on iterations: the loop ends only when publishNext returns false
                // for this package.
                while (hasNext) {
                    hasNext = publishBusinessProcess.publishNext(workPackage);
                }

                try {
                    // The package is fetched again, so the state check reads the state stored
                    // after the publish loop rather than the state of the extracted object.
                    WorkPackage updatedWorkpackage = workPackageBusinessService.getByUUID(workPackage.getUuid());

                    // A package outside the published states gets no event and no log entry, so a
                    // partial publish ends here silently.
                    if (WorkPackageState.published().contains(updatedWorkpackage.getState())) {
                        eventDispatcher.dispatchEvent(new PackagePublishedToTargetEvent(updatedWorkpackage));
                    }
                } catch (ItemNotFoundException e) {
                    // A package that can no longer be found is logged with its UUID and not
                    // rethrown, so handleEvent returns normally without dispatching.
                    LOGGER.error(LogEvents.ERROR.COULD_NOT_FIND_WORKPACKAGE_TO_DISPATCH_EVENT,
                            new Object[]{workPackage.getUuid()});
                }

            }
        }
    }
}
