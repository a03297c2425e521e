/*
 * Builds a one-item publication set for a single content item. The source reference's context name
 * and repository reference locate the CMS repository, and the resulting content item ref carries
 * the item name plus that repository's id. The builder registers itself in the registry under the
 * CONTENT type during construction, and constructor injection makes Spring create the registry
 * first.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset.impl;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContentPublicationSetBuilder implements PublicationSetBuilder {

    public static final String ITEM_TYPE = "CONTENT";

    private final ContentBusinessService contentBusinessService;

    @Autowired
    public ContentPublicationSetBuilder(PublicationSetBuilderRegistryImpl publicationSetBuilderRegistry,
                                        ContentBusinessService contentBusinessService) {
        this.contentBusinessService = contentBusinessService;
        // Registering from the constructor makes the builder reachable from the registry as soon
        // as the bean exists; a later registration under the same key would replace it.
        publicationSetBuilderRegistry.registerPublicationSetBuilder(ITEM_TYPE, this);
    }

    @Override
    public PublicationSet buildPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException {
        ContentItemRef contentItemRef = getSimpleContentItemRef(sourceItemRef);
        PublicationSet publicationSet = new PublicationSet();
        publicationSet.getContentItemRefs().add(contentItemRef);
        return publicationSet;
    }

    private ContentItemRef getSimpleContentItemRef(SourceItemRef pSourceItemRef)
            throws PortalServerCommunicationException {
        CMSRepository repository = contentBusinessService
                .getCmsRepository(pSourceItemRef.getContextItemName(), pSourceItemRef.getRepositoryReference());
        ContentItemRef contentItemRef = new ContentItemRef();
        contentItemRef.setItemName(pSourceItemRef.getItemName());
        // The context item name is set to the repository id, not to the context item name taken
        // from the source ref.
        contentItemRef.setContextItemName(repository.getRepositoryId());
        return contentItemRef;
    }

}
