package com.galdalor.portal.foundation.integration.resource;

/**
 * Keeps a resource path in sync; getSyncPath reports which path that is.
 */
public interface ResourcePathSynchronizer {

    /**
     * Synchronizes the resource path.
     */
    void sync();

    /**
     * Forces a synchronization of the resource path.
     */
    void forceSync();

    String getSyncPath();

}
