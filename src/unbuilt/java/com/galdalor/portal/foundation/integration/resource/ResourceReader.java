package com.galdalor.portal.foundation.integration.resource;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Reads resources addressed by a CanonicalPath. The read methods throw IOException when content
 * cannot be obtained, and exists reports presence without throwing.
 */
public interface ResourceReader {

    byte[] read(CanonicalPath resource) throws IOException;

    String readAsString(CanonicalPath resource) throws IOException;

    boolean exists(CanonicalPath resource);

    /**
     * Returns the underlying Resource, which may not be backed by a file.
     */
    Resource resolve(CanonicalPath resource);

    /**
     * Retrieve the resources under the provided relative path, and return these as a zip.
     * This will walk through the directory structure of the underlying {@link Resource}s. If
     * fragment directories are encountered, the shared resources are added to the zip.
     */
    byte[] zip(String relativePath) throws IOException;

    /**
     * Copy the resources under the provided path to the given directory. This includes the
     * shared resources found by checking included fragments.
     *
     * @param path the relative path of the directory, portlet or page
     * @param directory the directory to which the resources need to be copied
     * @throws IOException
     */
    void copy(String path, File directory) throws IOException;
}
