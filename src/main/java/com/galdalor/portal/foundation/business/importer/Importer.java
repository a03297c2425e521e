package com.galdalor.portal.foundation.business.importer;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

import java.io.IOException;

/**
 * Implementations read the metadata first, then pass it back to startImport to drive the run.
 */
public interface Importer {

    /**
     * Import backbase items
     */
    boolean startImport(final ImportMetaData importMetaData)
            throws IOException, FoundationException;

    /**
     * Read the metadata that is used to drive the importer
     *
     * @throws FoundationException Backbase foundation error
     * @throws IOException For IO exceptions
     */
    ImportMetaData readImportMetadata()
            throws IOException, FoundationException;
}
