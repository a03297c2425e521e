package com.galdalor.portal.foundation.integration.resource;

import java.io.File;

/**
 * Interface for the reading ability of Items bundled in a zip file and
 * available to resources using CanonicalPath's.
 */
public interface Bundle {

    /**
     * Get the file that represents the bundle on disk.
     * 
     * @return the bundle file on disk
     */
    File getBundleLocation();

    /**
     * Get a resource for the given path from the bundle.
     * @param path the path to the resource
     * @return the resource associated with the given path
     */
    File getResource(String path);

    /**
     * Get a resource if available to the bundle.
     * @param path the path to the resource
     * @return true if the resource is available
     */
    boolean containsResource(String path);
}
