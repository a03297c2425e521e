/*
 * Builds the publication set for a whole content repository. Every published, non-generated
 * content item ref that the content service returns for the portal and repository reference is
 * marked for publishing and collected into one set. When content is disabled in configuration, the
 * result is an empty set and the content service is not called. The builder registers itself under
 * CONTENTREPOSITORY at construction.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset.impl;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContentRepositoryPublicationSetBuilder implements PublicationSetBuilder {

    public static final String ITEM_TYPE = "CONTENTREPOSITORY";

    private final ConfigurationBusinessService configurationBusinessService;
    private final ContentBusinessService contentBusinessService;

    @Autowired
    public ContentRepositoryPublicationSetBuilder(PublicationSetBuilderRegistryImpl publicationSetBuilderRegistry,
                                                  ConfigurationBusinessService configurationBusinessService,
                                                  ContentBusinessService contentBusinessService) {
        this.configurationBusinessService = configurationBusinessService;
        this.contentBusinessService = contentBusinessService;
        publicationSetBuilderRegistry.registerPublicationSetBuilder(ITEM_TYPE, this);
    }

    @Override
    public PublicationSet buildPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException {
        // This check runs first, so no content service call is made when content is disabled;
        // callers get an empty set rather than null.
        if (!configurationBusinessService.isContentEnabled()) {
            return new PublicationSet();
        }
        // The portal name is taken from the context item name, whereas PortalPublicationSetBuilder
        // takes it from the item name.
        String portalName = sourceItemRef.getContextItemName();
        String repositoryReference = sourceItemRef.getRepositoryReference();

        PublicationSet publicationSet = new PublicationSet();
        Collection<? extends ContentItemRef> publishedNonGeneratedContentItemRefs =
                contentBusinessService.getAllPublishedNonGeneratedContentItemRefs(portalName, repositoryReference);
        // Each returned ref is altered in place to carry the PUBLISH action name before being
        // added to the set; an empty collection gives an empty set.
        for (ContentItemRef contentItemRef : publishedNonGeneratedContentItemRefs) {
            contentItemRef.setActionType(PublishActionType.PUBLISH.name());
        }
        publicationSet.getContentItemRefs().addAll(publishedNonGeneratedContentItemRefs);
        return publicationSet;
    }

}
