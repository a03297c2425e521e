package com.galdalor.portal.orchestrator.business.service.highavaliability;

import com.galdalor.portal.orchestrator.domain.Node;

/**
 * Contains methods to help with master selection
 */
public interface MasterAssigningService {
    /**
     * Sets a master node suggestion.
     * Not supported by the default master assigning configuration
     * @param masterId suggested master node id
     */
    void suggest(Long masterId);

    /**
     * Assigns a master node
     * @return node that was selected to be the master or <code>null</code> if there are no nodes
     */
    Node assignMaster();
}
