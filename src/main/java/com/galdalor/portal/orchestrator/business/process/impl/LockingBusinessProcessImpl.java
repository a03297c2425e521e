/*
 * Releases the locks a publication holds on portal server items and on content items, and chooses
 * between approving, rejecting and plain unlocking. Each public entry point takes a work package
 * or a publish request. It fetches the portal host from configuration and calls the portal service
 * with the item refs. It then asks the work package service which content refs to unlock and
 * passes them to the content service. When a work package has a job that carries publish state,
 * unlocking runs per publish request job: a published request gets approved items and
 * published-state content, while the other requests are only unlocked.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.content.exception.ContentServicesCommunicationException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.logging.WorkPackageLogger;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.LogLevel;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("lockingBusinessProcess")
public class LockingBusinessProcessImpl implements LockingBusinessProcess {

    private final static StrictLogger LOGGER = LoggerFactory.OT.logger(LockingBusinessProcessImpl.class);
    private final ConfigurationBusinessService configurationBusinessService;
    private final PortalBusinessService portalService;
    private final WorkPackageBusinessService workPackageService;
    private final ContentBusinessService contentBusinessService;
    private final WorkPackageLogger workPackageLogger;

    @Autowired
    public LockingBusinessProcessImpl(final ConfigurationBusinessService pConfigurationBusinessService, final PortalBusinessService pPortalService,
            final WorkPackageBusinessService pWorkPackageBusinessService,
            final ContentBusinessService pContentBusinessService,
            final WorkPackageLogger pWorkPackageLogger){
        configurationBusinessService = pConfigurationBusinessService;
        portalService = pPortalService;
        workPackageService = pWorkPackageBusinessService;
        contentBusinessService = pContentBusinessService;
        workPackageLogger = pWorkPackageLogger;
    }

    /**
     * Content is unlocked first and content service communication errors are only logged, so the
     * rejection still reaches the portal. A failure of the portal reject itself propagates to the
     * caller, and noRollbackFor keeps that exception from marking the transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void rejectWorkPackage(final WorkPackage workPackage, String rejectMessage) throws PortalServerCommunicationException {
        unlockContent(workPackage);
        rejectItems(workPackage, rejectMessage);
    }

    /**
     * Cancelling never approves or rejects. Content is unlocked, then the portal items are
     * unlocked without publish-state updates, and a portal communication failure in that second
     * step is logged rather than thrown.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void cancelWorkPackage(final WorkPackage workPackage) throws PortalServerCommunicationException {
        unlockContent(workPackage);
        unlockWithoutPublishStates(workPackage);
    }

    /**
     * With a publish-state job and a state other than FAILED, each publish request job is approved
     * or unlocked according to its own status. Otherwise, when there is no such job or the package
     * has FAILED, all items and all content are unlocked plainly. Start and finish entries go to
     * the work package log around either path, but if a step throws, the finish entry is not
     * written.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void unlockWorkPackage(final WorkPackage workPackage) throws PortalServerCommunicationException {
        workPackageLogger.addLog(workPackage.getUuid(), createUnlockingStartedWorkPackageLog(workPackage));

        PublishingJob publishStateJob = workPackage.getRelevantJobForPublishState();
        if((publishStateJob != null) && (workPackage.getState() != WorkPackageState.FAILED)) {
            // Portal items are handled before content for every request job. A portal failure
            // inside unlockItems marks the parent job FAILED but does not stop the content step.
            unlockItems(publishStateJob);
            unlockContentItems(publishStateJob);
        } else {
            // On this path portal items are unlocked before content, the reverse of the order in
            // cancelWorkPackage.
            unlockWithoutPublishStates(workPackage);
            unlockContent(workPackage);
        }

        workPackageLogger.addLog(workPackage.getUuid(), createUnlockingFinishedWorkPackageLog(workPackage));
    }

    /**
     * The first exception from a request job ends the loop, so the request jobs after it are not
     * processed.
     */
    private void unlockContentItems(final PublishingJob publishingJob) throws PortalServerCommunicationException {
        LOGGER.debug("unlockContentItems(PublishingJob {})", publishingJob.getUuid());
        for (PublishRequestPublishingJob publishRequestPublishingJob : publishingJob.getPublishRequestPublishingJobs()) {
            unlockContent(publishRequestPublishingJob);
        }
    }

    /**
     * True only for PUBLISHED; any other status, including null, leads to plain unlocking instead
     * of approval or a publish-state update.
     */
    private boolean shouldMarkPublished(final PublishRequestPublishingJob publishRequestPublishingJob) {
        return PublishingJobStatus.PUBLISHED.equals(publishRequestPublishingJob.getPublishingJobStatus());
    }

    /**
     * Unlocks every item ref of the work package in one portal call. A communication failure is
     * logged with the item count and host name and then swallowed, so callers carry on.
     */
    private void unlockWithoutPublishStates(WorkPackage workPackage) {
        List<ItemRef> items = workPackage.getItemRefList();
        Host portalHost = configurationBusinessService.getPortalServerHost();
        try {
            LOGGER.debug("Unlocking without updating traffic lights.");
            portalService.unlock(portalHost, new ItemRefs(items));
            LOGGER.debug("Unlocked {} items without updating traffic lights on server: {}.", items.size(),  portalHost.getName());
        }
        catch (PortalServerCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_UNLOCK_ITEMS, items.size(),  portalHost.getName());
        }
    }

    /**
     * Rejects all item refs in one call on behalf of the work package owner with the given
     * message; unlike the unlock helper, it lets communication failures propagate.
     */
    private void rejectItems(final WorkPackage workPackage, String rejectMessage) throws PortalServerCommunicationException {
        List<ItemRef> items = workPackage.getItemRefList();
        Host portalHost = configurationBusinessService.getPortalServerHost();
        LOGGER.debug("portalService: reject {} items on host {}", items.size(), portalHost.getName());
        portalService.reject(portalHost, new ItemRefs(items), workPackage.getOwnerUserId(), rejectMessage);
    }

    /**
     * Portal items are unlocked before content, so if the portal call throws, the content is not
     * unlocked.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void unlockPublishRequest(PublishRequest publishRequest) throws PortalServerCommunicationException {
        Host portalServer = configurationBusinessService.getPortalServerHost();
        portalService.unlock(portalServer, new ItemRefs(publishRequest.getItemRefs()));
        unlockContent(publishRequest);
    }

    /**
     * Delegates directly, without the transactional settings used by the other entry points.
     */
    @Override
    public void unlockPortal(final Host portalServer, final String portalName) throws PortalServerCommunicationException, ItemNotFoundException {
        portalService.unlockPortal(portalServer, portalName);
    }

    private WorkPackageLog createUnlockingStartedWorkPackageLog(final WorkPackage workPackage) {
        return new WorkPackageLog(LogLevel.INFO, "UNLOCK STARTED", workPackage.getPortalName(), workPackage.getServerName(), "UNLOCKING STARTED" );
    }

    private WorkPackageLog createUnlockingFinishedWorkPackageLog(final WorkPackage workPackage) {
        return new WorkPackageLog(LogLevel.INFO, "UNLOCK FINISHED", workPackage.getPortalName(), workPackage.getServerName(), "UNLOCKING FINISHED" );
    }

    /**
     * Each request job is handled on its own, and one failing request does not stop the rest,
     * since the per-request overload catches portal errors.
     */
    private void unlockItems(final PublishingJob publishingJob) {
        LOGGER.debug("unlockItems({})", publishingJob.getUuid());
        for (PublishRequestPublishingJob requestPublishingJob : publishingJob.getPublishRequestPublishingJobs()) {
            unlockItems(requestPublishingJob);
        }
    }

    /**
     * Approves the request's items for the root work package owner when the request is published;
     * otherwise it just unlocks them. A portal communication error is not rethrown: instead the
     * parent job status becomes FAILED and an ERROR entry is added to the root work package log.
     */
    private void unlockItems(final PublishRequestPublishingJob publishRequestPublishingJob) {
        Host portalHost = configurationBusinessService.getPortalServerHost();
        Collection<ItemRef> itemRefs = publishRequestPublishingJob.getPublishRequest().getItemRefs();
        try {
            if (shouldMarkPublished(publishRequestPublishingJob)) {
                portalService.approve(portalHost, new ItemRefs(itemRefs), publishRequestPublishingJob.getRootWorkPackage().getOwnerUserId());
                LOGGER.trace("The Publishing of ItemRefs of the PublishingJob {} has succeeded", publishRequestPublishingJob.getUuid());
            } else {
                portalService.unlock(portalHost, new ItemRefs(itemRefs));
                LOGGER.trace("The Publishing of ItemRefs of the PublishingJob {} has Failed", publishRequestPublishingJob.getUuid());
            }
        } catch (PortalServerCommunicationException pse) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_UNLOCK, publishRequestPublishingJob.getUuid(), pse.getMessage());
            publishRequestPublishingJob.getParentJob().setPublishingJobStatus(PublishingJobStatus.FAILED);
            publishRequestPublishingJob.getRootWorkPackage().addLog(
                    new WorkPackageLog(LogLevel.ERROR, "ERROR", publishRequestPublishingJob.getRootWorkPackage().getPortalName(), portalHost.getName(), "Could not unlock Portal Server items"));
        }
    }

    /**
     * Gets the content refs of this single request and splits them by context item name: refs
     * whose context is "contentRepository" go to the shared set and all others to the portal set.
     * Each set is passed in its own call, shared first. Published requests pass the source item's
     * publish action type so publish states get updated; all other requests are only unlocked.
     */
    private void unlockContent(final PublishRequestPublishingJob publishRequestPublishingJob) throws PortalServerCommunicationException {
        LOGGER.debug("unlockContentItems(PublishRequestPublishingJob {})", publishRequestPublishingJob.getUuid());

        PublishRequest publishRequest = publishRequestPublishingJob.getPublishRequest();
        final PublishActionType publishActionType = publishRequest.getSourceItemReference().getPublishActionType();
        Collection<ContentItemRef> contentToUnlock = workPackageService.getContentToUnlock(new HashSet<>(Arrays.asList(publishRequest)));

        Collection<ContentItemRef> contentToUnlockForShared = new HashSet<>();
        Collection<ContentItemRef> contentToUnlockForPortal = new HashSet<>();
        for (ContentItemRef contentItemRef : contentToUnlock) {
            if ("contentRepository".equals(contentItemRef.getContextItemName())) {
                contentToUnlockForShared.add(contentItemRef);
            } else {
                contentToUnlockForPortal.add(contentItemRef);
            }
        }

        if (shouldMarkPublished(publishRequestPublishingJob)) {
            LOGGER.debug("unlockContentItems: update publish states");
            contentBusinessService.unlockPublishedContent(contentToUnlockForShared, publishActionType);
            contentBusinessService.unlockPublishedContent(contentToUnlockForPortal, publishActionType);
        } else {
            LOGGER.debug("unlockContentItems: unlock only");
            contentBusinessService.unlockContent(contentToUnlockForShared);
            contentBusinessService.unlockContent(contentToUnlockForPortal);
        }
    }

    /**
     * Unlocks the content of all publish requests of the work package in one call, without
     * splitting and without publish-state updates. Content service communication errors are logged
     * and swallowed, but anything thrown while collecting the refs is not caught here.
     */
    private void unlockContent(final WorkPackage workPackage) throws PortalServerCommunicationException {

        Set<ContentItemRef> contentToUnlock = workPackageService.getContentToUnlock(new HashSet<PublishRequest>(workPackage.getPublishRequests()));

        try {
            LOGGER.debug("contentBusinessService: unlock {} items", contentToUnlock.size());
            contentBusinessService.unlockContent(contentToUnlock);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.CS_ERROR_ON_UNLOCK, e);
        }
    }

    /**
     * Uses the same shared and portal split as the publish request job variant, but always unlocks
     * plainly and catches no errors.
     */
    private void unlockContent(final PublishRequest publishRequest) throws PortalServerCommunicationException {
        Set<ContentItemRef> contentToUnlock = workPackageService.getContentToUnlock(new HashSet<>(Arrays.asList(publishRequest)));

        Collection<ContentItemRef> contentToUnlockForShared = new ArrayList<>();
        Collection<ContentItemRef> contentToUnlockForPortal = new ArrayList<>();

        for (ContentItemRef ref : contentToUnlock) {
            if ("contentRepository".equals(ref.getContextItemName())) {
                contentToUnlockForShared.add(ref);
            } else {
                contentToUnlockForPortal.add(ref);
            }
        }
        contentBusinessService.unlockContent(contentToUnlockForShared);
        contentBusinessService.unlockContent(contentToUnlockForPortal);
    }
}
