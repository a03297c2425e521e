package com.galdalor.portal.orchestrator.business.service.backbase;

import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;

import java.util.List;

/**
 * Service to clear caches on partner system.
 */
public interface CacheInvalidationService {

    /**
     * Clear the content services caches on a partner system.
     *  @param pHost the partner host
     * @param excludeList the caches that should not be cleared.
     */
    void clearCaches(Host pHost, List<String> excludeList)
            throws PortalServerCommunicationException;
}
