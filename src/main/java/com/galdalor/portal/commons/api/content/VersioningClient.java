package com.galdalor.portal.commons.api.content;

/**
 * Defines service interface for client side versioning operations on content.
 *
 */
public interface VersioningClient {

    /**
     * Create version for the provided content start points.
     *
     * @param host The content host to be used.
     * @param contentStartPoints Content start points to create version for.
     * @return The versions created for the provided content start points.
     */
    public ContentVersions createVersion(ContentHost host, ContentRefs contentStartPoints);

    /**
     * Revert version for the provided content start points.
     *
     * @param host The content host to be used.
     * @param contentStartPoints Content start points to revert version for.
     */
    public void revertVersion(ContentHost host, ContentRefs contentStartPoints);

}
