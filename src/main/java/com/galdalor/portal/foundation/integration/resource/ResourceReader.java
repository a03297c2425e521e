package com.galdalor.portal.foundation.integration.resource;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Read access to resources addressed by canonical path, plus directory zip and copy helpers.
 */
public interface ResourceReader {

    byte[] read(CanonicalPath path) throws IOException;

    String readAsString(CanonicalPath path) throws IOException;

    boolean exists(CanonicalPath path);

    Resource resolve(CanonicalPath path);

    /**
     * Zip the contents of the directory at {@code relativePath}. The zipped
     * content will retain the directory structure of the original directory.
     * 
     * @param relativePath the relative path of the directory
     * @throws IOException 
     */
    byte[] zip(String relativePath) throws IOException;

    /* Copy the contents of the directory at {@code relativePath} to the external file system
     * specified by the File variable <code>destination</code>.
     *
     * @param relativePath Web server path of the directory to be copied
     * @param destination  The File path where the directory is to be copied
     * @throws IOException
     */
    void copy(String relativePath, File destination) throws IOException;

    /**
     * Resolves the path and loads its content into memory, so the result no longer depends on the
     * underlying stream.
     */
    Resource resolveWithStream(CanonicalPath path);

}
