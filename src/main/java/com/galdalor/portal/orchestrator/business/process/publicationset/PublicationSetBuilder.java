/*
 * Contract for turning one source item reference into the PublicationSet to publish;
 * implementations are chosen by item type and may throw on portal server failure or a missing
 * item.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset;

import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

public interface PublicationSetBuilder {

    PublicationSet buildPublicationSet(SourceItemRef sourceItemRef) throws PortalServerCommunicationException,
            ItemNotFoundException;
}
