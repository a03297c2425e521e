package com.galdalor.portal.contentservices.business.exporter;

import com.galdalor.portal.commons.api.content.ContentRefs;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Responsible for export operations.
 */
public interface ExportService {

    /**
     * Export the provided content items.
     *
     * @param repositoryId
     *            – Unique identifier of the repository holding the content items.
     * @param refs
     *            – An instance of ContentRefs, describing references to content items to be exported.
     * @param metadata
     *            – An array of metadata items, to be exported.
     *
     * @return A byte array representing the exported content as ZIP.
     */
    byte[] exportContentItems(final String repositoryId, final ContentRefs refs, final String[] metadata)
        throws IOException, SQLException;

    /**
     * Export the provided repository.
     *
     * @param repositoryId
     *            Unique identifier of the repository that needs to be exported.
     *
     * @param validateBundle
     *            Whether the bundle is run through the validator before it is created.
     *
     * @return A byte array representing the exported content as ZIP.
     *
     * @throws IOException
     *             If unable to open exportlocation for writing.
     * @throws SQLException
     *             If error occurs while accessing the database to get the content.
     */
    byte[] exportRepository(final String repositoryId, final boolean validateBundle) throws IOException, SQLException;

    /**
     * Export the provided repository.
     *
     * @param repositoryId
     *            Unique identifier of the repository that needs to be exported.
     *
     * @return A byte array representing the exported content as ZIP.
     *
     * @throws IOException
     *             If unable to open exportlocation for writing.
     * @throws SQLException
     *             If error occurs while accessing the database to get the content.
     */
    byte[] exportRepository(final String repositoryId) throws IOException, SQLException;

    /**
     * Return the model of the repository.
     *
     * @param repositoryId
     *            Unique identifier of the model that needs to be exported.
     *
     * @return A byte array representing the model of the exported content as ZIP.
     *
     * @throws IOException
     *             If unable to open exportlocation for writing.
     */
    byte[] exportRepositoryModel(String repositoryId) throws IOException;
}
