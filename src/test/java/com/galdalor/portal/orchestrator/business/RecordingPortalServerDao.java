package com.galdalor.portal.orchestrator.business;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.commons.api.publishing.ValidationResults;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the portal server in the tests: the publication set of an item is the item itself, and the names of
 * the items that are locked, unlocked and rejected are recorded.
 */
public class RecordingPortalServerDao implements PortalServerDao {

    public final List<String> locked = new ArrayList<>();
    public final List<String> unlocked = new ArrayList<>();
    public final List<String> rejected = new ArrayList<>();

    @Override
    public PublicationSet getPublicationSet(Host pHost, SourceItemRef pSourceItemRef) {
        PublicationSet publicationSet = new PublicationSet();
        publicationSet.getItemRefs().add(new ItemRef(pSourceItemRef.getContextItemName(), pSourceItemRef.getItemName(),
                pSourceItemRef.getItemType(), false, pSourceItemRef.getPublishActionType()));
        return publicationSet;
    }

    @Override
    public void lockItems(Host pHost, ItemRefs pItemRefs) {
        names(pItemRefs, locked);
    }

    @Override
    public void unlockItems(Host pHost, ItemRefs pItemRefs) {
        names(pItemRefs, unlocked);
    }

    @Override
    public void rejectItems(Host pHost, ItemRefs pItemRefs, String pReason, String notificationMessage) {
        names(pItemRefs, rejected);
    }

    @Override
    public ItemRefs determinePublishOrder(Host pHost, ItemRefs pItemRefs) {
        return pItemRefs;
    }

    private static void names(ItemRefs pItemRefs, List<String> pNames) {
        for (ItemRef itemRef : pItemRefs) {
            pNames.add(itemRef.getItemName());
        }
    }

    @Override
    public void approveItems(Host pHost, ItemRefs pItemRefs, String pComment) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unlockPortal(Host pHost, String portalName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream export(Host pHost, ItemRefs pItemRefs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PublishResult publish(Host pHost, InputStream pInputStream, String pPublicationDate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearTemplatingContentCache(Host pHost) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearPortalForRepublish(Host pHost, String portalName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExportBundle exportPortal(Host pHost, String portalName, boolean includeContent, boolean modelOnly) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String importBundleAndResources(Host pHost, File pPortalFile, File resourceFile, String[] groupsToRestore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValidationResults validate(Host pHost, ItemRefs pItemRefs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ValidationResult validateContentReferences(Host pHost, ContentItemRefs contentItemRefs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getMappedRepository(Host portalserver, String repositoryName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelImport(Host pHost) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearCaches(Host pHost, List<String> excludeList) {
        throw new UnsupportedOperationException();
    }
}
