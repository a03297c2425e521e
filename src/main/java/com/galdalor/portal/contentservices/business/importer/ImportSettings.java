package com.galdalor.portal.contentservices.business.importer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.dao.CancelImportDao;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.CustomCmisService;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;

import java.sql.SQLException;

/**
 * Import settings encapsulate all settings required for the import of a content item: the services used
 * to create content items and their relations, the parent path and the overwrite flag.
 */
public final class ImportSettings {

    /**
     * Database failures while checking or clearing cancellation are logged here before being
     * rethrown unchecked.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ImportSettings.class);

    private final CustomCmisService cmisService;
    private final RelationshipService relationshipService;
    private final RepositoryService repositoryService;
    private final CancelImportDao cancelImportDao;
    private final String parentPath;
    private final boolean overwrite;

    /**
     * Initialize new instance of {@link ImportSettings}.
     *
     * @param cmisService
     *            Instance of {@link CustomCmisService}.
     * @param relationshipService
     *            Instance of {@link RelationshipService} to create or delete repository object relations.
     * @param repositoryService
     *            Instance of {@link RepositoryService} to import the binaries, define bucket or metadata.
     * @param cancelImportDao
     *            Object in charge of cancelling imports.
     * @param parentPath
     *            The parent path to be set on the import objects in the bundle.
     * @param overwrite
     *            Signal if the import items are to overwrite existing ones or not.
     */
    public ImportSettings(

            final CustomCmisService cmisService,
            final RelationshipService relationshipService,

            final RepositoryService repositoryService,

            final CancelImportDao cancelImportDao,
            final String parentPath,
            final boolean overwrite) {

        this.cmisService = cmisService;
        this.relationshipService = relationshipService;

        this.repositoryService = repositoryService;

        this.cancelImportDao = cancelImportDao;
        this.parentPath = parentPath;
        this.overwrite = overwrite;
    }

    public CustomCmisService getCmisService() {
        return cmisService;
    }

    public RelationshipService getRelationshipService() {
        return relationshipService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public String getParentPath() {
        return parentPath;
    }

    public boolean isOverwriteExistingItems() {
        return overwrite;
    }

    /**
     * Each call queries the cancel state through the DAO, so stages see a cancellation requested
     * after the import started. An SQLException is turned into an unchecked
     * ContentServicesImportException.
     */
    public boolean isImportCancelled() {
        try {
            return cancelImportDao.isImportCancelled();
        } catch (SQLException s) {
            LOGGER.error(LogEvents.ERROR.DATABASE_ERROR, s);
            throw new ContentServicesImportException(s);
        }
    }

    /**
     * Clears the stored cancellation flag; if it stays set, the next check would still report the
     * import as cancelled. Failures are rethrown as in isImportCancelled.
     */
    public void clearImportCancellation() {
        try {
            cancelImportDao.cleanImportCancellation();
        } catch (SQLException s) {
            LOGGER.error(LogEvents.ERROR.DATABASE_ERROR, s);
            throw new ContentServicesImportException(s);
        }
    }

    public CancelImportDao getCancelImportDao() {
        return cancelImportDao;
    }
}
