package com.galdalor.portal.orchestrator.business.service.highavaliability;

import com.galdalor.portal.orchestrator.domain.Node;
import com.galdalor.portal.orchestrator.domain.Nodes;

/**
 * Contains methods to help manage node lifecycle
 */
public interface NodeLifecycleService {
    /**
     * Creates a new node if not already available.
     * @param instanceName unique instance name for the node
     * @return a new node or the existing one with the given name
     */
    Node createNode(String instanceName);

    /**
     * Updates the heartbeat of the node specified by id
     * @param nodeId id of the node to be flagged as alive
     */
    void updateHeartBeat(Long nodeId);

    /**
     * @return list of all registered nodes in the system, can return empty list
     */
    Nodes getAll();
}
