/*
 * Fallback builder used for any item type without a dedicated builder. It asks the configured
 * portal server for the publication set of the source item and returns that set as is. It
 * registers itself as the registry's default rather than under a type key, and its Spring bean
 * name is defaultPublicationSetBuilder.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset.impl;

import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("defaultPublicationSetBuilder")
public class DefaultPublicationSetBuilder implements PublicationSetBuilder {

    private final PortalBusinessService portalBusinessService;
    private final ConfigurationBusinessService configurationBusinessService;

    @Autowired
    public DefaultPublicationSetBuilder(PublicationSetBuilderRegistryImpl publicationSetBuilderRegistry,
                                        ConfigurationBusinessService configurationBusinessService,
                                        PortalBusinessService portalBusinessService) {
        this.configurationBusinessService = configurationBusinessService;
        this.portalBusinessService = portalBusinessService;
        // Registering as default replaces any earlier default; until this constructor runs, the
        // registry returns null for unmatched types.
        publicationSetBuilderRegistry.registerDefaultPublicationSetBuilder(this);
    }

    @Override
    public PublicationSet buildPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException,
            ItemNotFoundException {
        // The host is looked up from configuration on each call and passed, with the unchanged
        // source ref, to the portal business service.
        Host portalServerHost = configurationBusinessService.getPortalServerHost();
        return portalBusinessService.getPublicationSet(portalServerHost, sourceItemRef);
    }

}
