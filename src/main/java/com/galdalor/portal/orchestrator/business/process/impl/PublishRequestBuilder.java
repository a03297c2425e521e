package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.AffectedPageReference;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Builder class used to create a publish request using a builder pattern.
 */
class PublishRequestBuilder {
    /**
     * Collects a publish request step by step and takes the needed locks along the way. Locks
     * taken by lockItems and lockContent are released again if building the request fails at
     * runtime. forHost must be called before lockItems, because locking goes to that host.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishRequestBuilder.class);
    private ItemRefs lockedItems;
    private String requesterName;
    private Host portalHost;
    private List<ContentItemRef> lockedContentItemRefs;
    private WorkPackage workpackage;
    private SourceItemRef sourceItemRef;
    private final PortalBusinessService portalService;
    private final ContentBusinessService contentBusinessService;
    private final LockingBusinessProcess lockingBusinessProcess;

    /**
     * Create a new instance of {@link com.galdalor.portal.orchestrator.business.process.impl.PublishRequestBuilder}.
     * @param pPortalBusinessService {@link PortalBusinessService} to interact with the portal.
     * @param pContentBusinessService {@link ContentBusinessService} to interact with the content repository.
     * @param pLockingBusinessProcess {@link com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess}
     *                                used to unlock items that are locked before the publish request is completed.
     */
    PublishRequestBuilder(final PortalBusinessService pPortalBusinessService,
                          final ContentBusinessService pContentBusinessService,
                          final LockingBusinessProcess pLockingBusinessProcess) {
        this.portalService = pPortalBusinessService;
        this.contentBusinessService = pContentBusinessService;
        this.lockingBusinessProcess = pLockingBusinessProcess;
    }

    /**
     * Set the name of the user requesting this publish request.
     * @param pRequesterName The name of the requesting user.
     * @return This {@link com.galdalor.portal.orchestrator.business.process.impl.PublishRequestBuilder} instance.
     */
    public PublishRequestBuilder forRequester(final String pRequesterName) {
        this.requesterName = pRequesterName;
        return this;
    }

    /**
     * Set the portal host representing which portal on the portal server this publish request is for.
     * @param pPortalHost The portal where the request is for.
     * @return This {@link PublishRequestBuilder} instance.
     */
    public PublishRequestBuilder forHost(final Host pPortalHost) {
        this.portalHost = pPortalHost;
        return this;
    }

    /**
     * Lock portal items on the target portal. This method will try to execute the lock operations on the
     * {@link #portalHost} specified earlier in this builder.
     * @param itemsToLock a {@link ItemRefs} object that enumerates the items to lock.
     * @return This {@link PublishRequestBuilder} instance.
     * @throws PortalServerCommunicationException when the communication to the {@link #portalHost} failed.
     */
    public PublishRequestBuilder lockItems(final ItemRefs itemsToLock) throws PortalServerCommunicationException {
        // The items are recorded before the lock call, so revert also tries to unlock them when
        // locking fails partway through.
        this.lockedItems = itemsToLock;
        portalService.lock(portalHost, itemsToLock);
        return this;
    }

    /**
     * Locks the exportable content items, meaning duplicates and items without a name are dropped.
     * Refs whose context item is "contentRepository" are locked in one call and all the others in
     * a second call. Passing null or an empty list locks nothing and leaves lockedContentItemRefs
     * unset.
     */
    public PublishRequestBuilder lockContent(final List<ContentItemRef> contentItemRefs)
            throws PortalServerCommunicationException {
        if (contentItemRefs != null && !contentItemRefs.isEmpty()) {
            LOGGER.debug("locking {} content items", contentItemRefs.size());
            final List<ContentItemRef> contentItemRefToLock = getExportableContentItemRefs(contentItemRefs);
            this.lockedContentItemRefs = contentItemRefToLock;
            Collection<ContentItemRef> contentItemRefsForShared = new ArrayList<>();
            Collection<ContentItemRef> contentItemRefsForPortal = new ArrayList<>();
            for (ContentItemRef ref : contentItemRefToLock) {
                if ("contentRepository".equals(ref.getContextItemName())) {
                    contentItemRefsForShared.add(ref);
                } else {
                    contentItemRefsForPortal.add(ref);
                }
            }
            contentBusinessService.lockContent(contentItemRefsForShared);
            contentBusinessService.lockContent(contentItemRefsForPortal);
        }
        return this;
    }

    /**
     * Sets the origin {@link com.galdalor.portal.orchestrator.domain.WorkPackage} to use for this publish request.
     * @param workPackage The {@link com.galdalor.portal.orchestrator.domain.WorkPackage} instance for the request.
     * @return This {@link PublishRequestBuilder} instance.
     */
    public PublishRequestBuilder forWorkPackage(final WorkPackage workPackage) {
        this.workpackage = workPackage;
        return this;
    }

    public PublishRequestBuilder forSourceItemRef(final SourceItemRef itemRef) {
        this.sourceItemRef = itemRef;
        return this;
    }

    /**
     * Builds the request from the collected fields plus the item refs, content refs and affected
     * pages of the publication set. A null collection in the set is skipped. Each affected item
     * becomes a page reference that carries only its name. Despite the method name, nothing here
     * persists the request.
     */
    public PublishRequest createAndSave(final PublicationSet publicationSet)
            throws PortalServerCommunicationException {
        try {
            final PublishRequest publishRequest = new PublishRequest(workpackage, sourceItemRef, requesterName);

            if (publicationSet.getItemRefs() != null) {
                publishRequest.getItemRefs().addAll(publicationSet.getItemRefs());
            }
            if (publicationSet.getContentItemRefs() != null) {
                publishRequest.getContentItemRefs().addAll(publicationSet.getContentItemRefs());
            }

            if (publicationSet.getAffectedItemRefs() != null) {
                for (final ItemRef itemRef : publicationSet.getAffectedItemRefs()) {
                    final AffectedPageReference affectedPageReference = new AffectedPageReference();
                    affectedPageReference.setPageName(itemRef.getItemName());
                    publishRequest.getAffectedPageReferences().add(affectedPageReference);
                }
            }
            return publishRequest;
        } catch (RuntimeException re) {
            // we had a problem creating the publish request, release the locks taken by this builder
            revert();
            // The original runtime exception is rethrown after unlocking. If the unlock itself
            // throws, that exception replaces the original one.
            throw re;
        }
    }

    /**
     * Unlocks whatever this builder locked by wrapping the locked refs in a throwaway request.
     * Either field may still be null if its lock method was never called.
     */
    private void revert() throws PortalServerCommunicationException {
        LOGGER.debug("enter revert()");
        final PublishRequest publishRequest = new PublishRequest();
        publishRequest.setItemRefs(lockedItems);
        publishRequest.setContentItemRefs(lockedContentItemRefs);
        lockingBusinessProcess.unlockPublishRequest(publishRequest);
    }

    /**
     * This method filters export able content items references, dropping duplicates and references without item name.
     * @param contentItemRefs List of ContentItemRef
     * @return List of {@link ContentItemRef}
     */
    public static List<ContentItemRef> getExportableContentItemRefs(final List<ContentItemRef> contentItemRefs) {
        final List<ContentItemRef> contentItemRefList = new ArrayList<>();
        final Set<ContentItemRef> contentItemRefSet = new HashSet<>();
        contentItemRefSet.addAll(contentItemRefs);
        for (ContentItemRef contentItemRef : contentItemRefSet) {
            if (!StringUtils.hasText(contentItemRef.getItemName())) {
                continue;
            }
            contentItemRefList.add(contentItemRef);
        }
        return contentItemRefList;
    }
}
