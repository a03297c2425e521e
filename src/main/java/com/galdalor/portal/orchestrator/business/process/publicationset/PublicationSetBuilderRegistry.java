/*
 * Contract for choosing which PublicationSetBuilder handles a given source item reference, so
 * callers need not know which implementation serves each item type.
 */
package com.galdalor.portal.orchestrator.business.process.publicationset;

import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;

public interface PublicationSetBuilderRegistry {

    PublicationSetBuilder getPublicationSetBuilder(SourceItemRef sourceItemRef) throws PortalServerCommunicationException,
            ItemNotFoundException;
}
