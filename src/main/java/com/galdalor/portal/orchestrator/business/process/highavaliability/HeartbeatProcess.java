package com.galdalor.portal.orchestrator.business.process.highavaliability;

/**
 * Interface definition for the heartbeat process in High Availability.
 */
public interface HeartbeatProcess {

    /**
     * Send heartbeats to notify that this node is still alive.
     */
    void sendHeartbeat();

    /**
     * Returns the Id of the current node that the process is running on.
     */
    Long getCurrentNodeId();
}
