package com.galdalor.portal.contentservices.business.importer;

import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Entry point for importing bundles into a repository and for cancelling an import in progress.
 */
public interface ImportService {

    /**
     * Import a provided content item byte[] and stores the content items specified in that byte[] into the DB.
     *
     * @param content
     *            - InputStream of the contents of the content item that needs to be stored.
     * @param path
     *            - The path the contents should be stored under in the content repository.
     * @param override
     *            - determines whether an existing content item should be overwritten
     * @param validate
     *            - determines whether the bundle must be validated
     * @return A list of strings describing the result of the import.
     * @throws IOException
     *             If unable to open importlocation for reading.
     * @throws ContentServicesImportException
     *             If error occurs while accessing the import.
     */
    List<String> importStream(
            final InputStream content,
            final String repositoryId,
            final Boolean override,
            final Boolean importAsSiteContext,
            final String path,
            final Boolean validate)

            throws ContentServicesImportException, IOException;

    /**
     * Imports a provided content item byte[] and stores the content items specified in that byte[] into the DB.
     * The import operation is wrapped in a transaction. If an error occurs during import the transaction gets
     * rolled back and and no data will be saved into the DB.
     *
     * @param content
     *            - InputStream of the contents of the content item that needs to be stored.
     * @param path
     *            - The path the contents should be stored under in the content repository.
     * @param override
     *            - determines whether an existing content item should be overwritten
     * @param validate
     *            - determines whether the bundle must be validated
     * @throws IOException
     *             If unable to open importlocation for reading.
     * @throws ContentServicesImportException
     *             If error occurs while accessing the import.
     */
    void importStreamTransactional(
            InputStream content,
            String repositoryId,
            Boolean override,
            Boolean importAsSiteContext,
            String path,
            Boolean validate)
            throws ContentServicesImportException, IOException;

    /**
     * Imports a provided zip archive byte[] and stores all content items embedded in that archive into the DB.
     * Also the item/folder references in the config file located on the root level of the zip archive will get
     * processed and stored into the DB.
     * <p>
     * The import operation is wrapped in a transaction. If an error occurs during import the transaction gets
     * rolled back and and no data will be saved into the DB.
     *
     * @param content
     *            archive containing all content items and further archives corresponding to imported libraries
     * @return a list of items which got imported
     * @throws ContentServicesImportException
     *             if the specified content can't be imported
     * @throws IOException
     *             if the specified content can not be read
     */
    List<String> importSharedContentBundle(InputStream content) throws ContentServicesImportException, IOException;

    /**
     * Stop an on going import process. Canceled imports return a
     * {@link com.galdalor.portal.contentservices.business.exception.ImportCancelledException}. Importer SHOULD
     * rollback all changes to the database.
     *
     * @throws ContentServicesImportException
     *             being thrown if the import can not be stopped.
     */
    void stopImport() throws ContentServicesImportException;
}
