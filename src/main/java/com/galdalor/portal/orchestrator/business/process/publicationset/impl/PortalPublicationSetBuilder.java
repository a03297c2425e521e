/*
 * Builds the publication set for a whole portal. It first fetches the portal server's publication
 * set for the source item. When content is enabled, it then adds every published, non-generated
 * content item ref for the portal, each marked for publishing. The two sets are combined through
 * PublicationSet.merge and the merged set is returned. The builder registers itself under the
 * PORTAL item type at construction.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset.impl;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PortalPublicationSetBuilder implements PublicationSetBuilder {

    public static final String ITEM_TYPE = "PORTAL";

    private final ConfigurationBusinessService configurationBusinessService;
    private final PortalBusinessService portalBusinessService;
    private final ContentBusinessService contentBusinessService;

    @Autowired
    public PortalPublicationSetBuilder(PublicationSetBuilderRegistryImpl publicationSetBuilderRegistry,
                                       ConfigurationBusinessService configurationBusinessService,
                                       PortalBusinessService portalBusinessService,
                                       ContentBusinessService contentBusinessService) {
        this.configurationBusinessService = configurationBusinessService;
        this.portalBusinessService = portalBusinessService;
        this.contentBusinessService = contentBusinessService;
        publicationSetBuilderRegistry.registerPublicationSetBuilder(ITEM_TYPE, this);
    }

    @Override
    public PublicationSet buildPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException,
            ItemNotFoundException {
        Host portalServerHost = configurationBusinessService.getPortalServerHost();
        // This call runs before the content check, so portal server failures or a missing item
        // throw even when content is disabled.
        PublicationSet publicationSet = portalBusinessService.getPublicationSet(portalServerHost, sourceItemRef);

        if (configurationBusinessService.isContentEnabled()) {
            PublicationSet contentPublicationSet = getContentPublicationSet(sourceItemRef);
            // The value returned by merge replaces the local reference, so the result is whatever
            // merge produces, not necessarily the original portal set.
            publicationSet = publicationSet.merge(contentPublicationSet);
        }
        return publicationSet;
    }

    private PublicationSet getContentPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException {
        // For a portal item the item name is passed as the portal name, unlike the content
        // repository builder, which uses the context item name.
        String portalName = sourceItemRef.getItemName();
        String repositoryReference = sourceItemRef.getRepositoryReference();
        Collection<? extends ContentItemRef> publishedNonGeneratedContentItemRefs =
                contentBusinessService.getAllPublishedNonGeneratedContentItemRefs(portalName, repositoryReference);
        // Refs are changed in place to carry the PUBLISH action name; an empty collection yields
        // an empty content set, which is still merged.
        for (ContentItemRef contentItemRef : publishedNonGeneratedContentItemRefs) {
            contentItemRef.setActionType(PublishActionType.PUBLISH.name());
        }
        PublicationSet contentPublicationSet = new PublicationSet();
        contentPublicationSet.getContentItemRefs().addAll(publishedNonGeneratedContentItemRefs);
        return contentPublicationSet;
    }

}
