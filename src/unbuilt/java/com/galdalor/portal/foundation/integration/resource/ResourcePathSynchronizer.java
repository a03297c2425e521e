package com.galdalor.portal.foundation.integration.resource;

/**
 * Class that synchronizes one of the resource paths and Content Services paths together.
 * No actual synchronizing is done, the sync method just makes sure Foundation knows the
 * same about the resources in the repository, in order to be able to lazy load from
 * Content Services when the paths are not the same.
 */
public interface ResourcePathSynchronizer {
    /**
     * Synchronizes the paths between the related Content Services path and the resource path.
     */
    void sync();

    /**
     * Returns the path which is synced transparently.
     * @return The path which is being synced, without the trailing slash on the end.
     */
    String getSyncPath();
}
