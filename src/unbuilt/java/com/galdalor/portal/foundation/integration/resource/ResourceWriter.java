package com.galdalor.portal.foundation.integration.resource;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ResourceWriteException;

import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * Interface for the write ability  of Items bundled in a zip file and
 * available to resources using CanonicalPath's.
 */
public interface ResourceWriter {

    /**
     * Processing of multipart files. Extracts contained resource bundle
     * to a temp location and returns path to temp item bundle folder.
     *
     * @param bundle Multipart bundle Item
     * @param tempId id of temporary bundle upload
     * @return absolute path of temporary bundle Item
     * @throws ResourceWriteException
     * @throws DataException
     */
    String handleFile(
            final MultipartFile bundle,
            final String tempId
    )
            throws ResourceWriteException, DataException;

    /**
     * Copies the resource with the specified path to the target destination.
     * @param itemLocation the path of the resource to write to
     * @param inputStream input to copy to target destination.
     * @throws ResourceWriteException
     * @throws DataException
     */
    void copyInputstream(final InputStream inputStream, final String itemLocation)
            throws ResourceWriteException, DataException;

    /**
     * Store import bundle.
     * @param importBundle the bundle to store its resources
     * @throws ResourceWriteException
     */
    void storeBundle(final ImportBundle importBundle) throws ResourceWriteException;

    /**
     * Deletes the resource with the specified path.
     * @param path path of the resource to delete
     * @throws ResourceWriteException
     */
    void deleteResources(final String path) throws ResourceWriteException;
}
