package com.galdalor.portal.orchestrator.business.process.highavaliability.impl;

import com.galdalor.portal.orchestrator.business.process.highavaliability.HeartbeatProcess;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.highavaliability.NodeLifecycleService;
import com.galdalor.portal.orchestrator.domain.Node;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the HeartbeatProcess for use with High Availability.
 */
@Service
public class HeartbeatProcessImpl implements HeartbeatProcess {

    private final NodeLifecycleService nodeLifecycleService;
    private final ConfigurationBusinessService configurationBusinessService;
    private Long currentNodeId;

    @Autowired
    public HeartbeatProcessImpl(
            final NodeLifecycleService nodeLifecycleService,
            final ConfigurationBusinessService configurationBusinessService) {
        this.nodeLifecycleService = nodeLifecycleService;
        this.configurationBusinessService = configurationBusinessService;
        // The node is registered once, during construction; beans injected with this one can rely
        // on getCurrentNodeId being set before they use it.
        initCurrentNode();
    }

    /**
     * Every editorial registers its own node in the constructor and keeps the node id, so that beans using this
     * bean take this node id instead of fetching it from the DB.
     */
    private void initCurrentNode() {
        if (configurationBusinessService.isEditorial()) {
            Node currentNode = nodeLifecycleService.createNode(
                    configurationBusinessService.getEditorialInstanceName());
            // If createNode returns null, or this is not an editorial instance, currentNodeId
            // stays null.
            if (currentNode != null) {
                currentNodeId = currentNode.getNodeId();
            }
        }
    }

    @Override
    public void sendHeartbeat() {
        // Outside editorial no node was registered, so no heartbeat is sent.
        if (configurationBusinessService.isEditorial()) {
            // currentNodeId can be null here when node creation returned null at startup.
            nodeLifecycleService.updateHeartBeat(currentNodeId);
        }
    }

    @Override
    public Long getCurrentNodeId() {
        return currentNodeId;
    }
}
