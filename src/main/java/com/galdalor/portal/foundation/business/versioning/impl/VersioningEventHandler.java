package com.galdalor.portal.foundation.business.versioning.impl;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.enums.VersionStatuses;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingApproveEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingEvent;
import com.galdalor.portal.foundation.business.events.impl.publishing.PublishingRejectEvent;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.process.VersionBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.manager.versioning.LoggerFactory;
import com.galdalor.portal.manager.versioning.logging.ErrorLogEvents;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * EventHandler for Versioning
 * <p>
 * This {@link AbstractSynchronousEventHandler} only handles the publishing approve and reject events from the
 * publishing module.
 * 
 * Once the specific events occurs the publishing attributes are found in the {@link PublishingEvent} object
 * and the according version will be created
 * 
 */
public class VersioningEventHandler extends AbstractSynchronousEventHandler {

    /**
     * Set once in the constructor and never replaced, so every event handled by this instance goes
     * through the same business process.
     */
    private final transient VersionBusinessProcess portalVersionBusinessProcess;
    /**
     * Read once from configuration at construction; changing the setting takes effect only when a
     * new handler is built.
     */
    private transient boolean versioningEnabled;

    private static final StrictLogger LOG = LoggerFactory.PM.logger(VersioningEventHandler.class);

    /**
     * @param pPortalVersionBusinessProcess
     *            The {@link VersionBusinessProcess} which is injected
     * @param pApplicationConfiguration
     *            the configuration that tells whether versioning is enabled
     */
    @Autowired
    public VersioningEventHandler(VersionBusinessProcess pPortalVersionBusinessProcess,
            ApplicationConfiguration pApplicationConfiguration) {
        // Only these two event classes are registered, which is why handleEvent can cast any event
        // it gets to PublishingEvent.
        super(new Class[] { PublishingRejectEvent.class, PublishingApproveEvent.class });

        portalVersionBusinessProcess = pPortalVersionBusinessProcess;
        // Must run in the constructor so versioningEnabled is set before the first event arrives;
        // otherwise it stays false and every event is ignored.
        setProperties(pApplicationConfiguration);
    }

    /**
     * @param pEvent
     *            the event to handle
     * @throws EventHandlerException
     *             the repository exception
     */
    public void handleEvent(Event pEvent) throws EventHandlerException {
        // only execute versioning code if module versioning is enabled
        if (versioningEnabled) {

            // EMPTY remains only if an event of some other PublishingEvent subclass reaches this
            // method.
            VersionStatuses status = VersionStatuses.EMPTY;
            if (pEvent instanceof PublishingRejectEvent) {
                status = VersionStatuses.REJECTED;
            } else if (pEvent instanceof PublishingApproveEvent) {
                status = VersionStatuses.APPROVED;
            }

            // parameters to handle the event
            PublishingEvent event = (PublishingEvent) pEvent;

            // Logged only when versioning is enabled, so a missing STARTED line means the module
            // is off, not that the event was lost.
            LOG.debug("Publish Event: {} user: {} (STARTED)", event.getClass().getSimpleName(), event.getUser());

            // filter the event item refs to get the item refs required for the versioning module
            ItemRefs publishedItemRefs = filterOnStatus(event.getItemRefs(), PublishActionType.PUBLISH,
                    PublishActionType.REPUBLISH_ALL);

            // An event with no PUBLISH or REPUBLISH_ALL refs never reaches the business process,
            // so rejected or other action types create no version.
            if (publishedItemRefs.size() > 0) {
                // start versioning
                try {
                    // Every exception is caught and logged below, so a versioning failure never
                    // propagates back to the publishing flow.
                    portalVersionBusinessProcess.createVersionsFromPublishedPackageItems(event.getUser(),
                            publishedItemRefs, status, event.getMessage());
                } catch (ItemNotFoundException infe) {
                    // there was no link or page found that needs to be versioned
                    LOG.error(ErrorLogEvents.NO_ITEM_FOUND_FOR_VERSIONING, infe.getMessage());
                } catch (VersioningException ve) {
                    // versioning failed, now log
                    LOG.error(ErrorLogEvents.VERSIONING_FAILED, ve.getMessage());
                } catch (RuntimeException re) {
                    // Only the message is logged, not the stack trace, and the event is still
                    // treated as handled.
                    LOG.error(ErrorLogEvents.RUNTIME_EXCEPTION_DURING_VERSIONING, re.getMessage());
                }
            }

            LOG.debug("Publish Event: {} user: {} (FINISHED)", event.getClass().getSimpleName(), event.getUser());

        }
    }

    /**
     * Filter {@link ItemRefs} on publish action status Only the {@link ItemRef}s for publishing are relevant for the
     * versioning module
     * 
     * @param itemRefs
     *            list of needed {@link ItemRef}s
     * @param publishActionTypes
     *            the publish action types to keep
     * @return the filtered {@link ItemRefs}
     */
    private ItemRefs filterOnStatus(ItemRefs itemRefs, PublishActionType... publishActionTypes) {
        // Always returns a new collection, so the event's own ItemRefs are never modified.
        ItemRefs filteredRefs = new ItemRefs();

        // Output keeps input order; a ref matches at most one type because the types are compared
        // by identity, so it is added at most once if the types passed are distinct.
        for (ItemRef candidateRef : itemRefs) {
            for (PublishActionType publishActionType : publishActionTypes) {
                if (candidateRef.getPublishActionType() == publishActionType) {
                    filteredRefs.add(candidateRef);
                    if (LOG.isDebugEnabled())
                        LOG.debug("ItemRef added for versioning process:  " + ToStringBuilder.reflectionToString(candidateRef));
                }
            }
        }
        return filteredRefs;
    }

    private void setProperties(ApplicationConfiguration applicationConfiguration) {

        // Defaults to false, so versioning stays off unless the key is explicitly set to true.
        versioningEnabled = applicationConfiguration.getBoolean("foundation.versioning.enabled", false);

        if (versioningEnabled) {
            LOG.info("Versioning module has been enabled.");
        } else {
            LOG.info("Versioning module has been disabled.");
        }
    }

}
