package com.galdalor.portal.orchestrator.business.process.highavaliability;

/**
 * Interface definition for lock process of the master role in High Availability.
 */
public interface MasterTakeoverProcess {

    /**
     * Checks whether the current node is the master node and updates the master flag accordingly.
     */
    void takeover();

    /**
     * Return true if the current node is the master currently.
     * @return true if the current node is the master, false otherwise.
     */
    boolean isMaster();
}
