package com.galdalor.portal.orchestrator.business.service.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;

import java.util.List;

/**
 * Publish Request business service to interact with the Publish Requests in the persistence layer.
 */
public interface PublishRequestBusinessService {

    /**
     * Get a Publish Request by UUID.
     *
     * @param pUuid the UUID of the Publish Request to get.
     * @return the Publish Request object.
     * @throws ItemNotFoundException if the Publish Request could not be found by provided UUID.
     */
    PublishRequest get(String pUuid) throws ItemNotFoundException;

    /**
     * Find the items to be locked. Content items are skipped.
     *
     * @param pPublicationSet Container for the items to be published.
     * @return the items to lock.
     */
    public ItemRefs findItemsToLock(PublicationSet pPublicationSet);

    /**
     * Looks up other publish requests that share content item references with the given request.
     */
    List<PublishRequest> getPublishRequestsByContentItemRef(PublishRequest publishRequest);

}
