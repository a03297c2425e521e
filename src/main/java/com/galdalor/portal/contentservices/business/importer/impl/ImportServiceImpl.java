/*
 * Runs content bundle imports from a zip stream and records requests to stop them. Each import
 * entry point clears the stored cancellation flag and writes the stream to a uniquely named zip
 * under the configured import location. It unpacks the zip into a sibling directory, loads and
 * version-checks the bundle and makes sure the target parent folder exists. It then registers
 * import stages on a ContentBundleImporter, starts it and returns the paths it reports as errors.
 * The temporary zip and directory are deleted in a finally block however the import ends. The
 * class is also the importer's event listener but only logs events, and stopImport stores the
 * cancellation flag that reaches the stages through the CancelImportDao held in ImportSettings.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.contentservices.business.contentbundle.ContentBundleFactory;
import com.galdalor.portal.contentservices.business.exception.ImportCancelledException;
import com.galdalor.portal.contentservices.business.exception.ImportException;
import com.galdalor.portal.contentservices.business.importer.ContentBundleImporter;
import com.galdalor.portal.contentservices.business.importer.ImportEventListener;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportService;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.business.util.FileLocationHelper;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemProperty;
import com.galdalor.portal.contentservices.repository.dao.CancelImportDao;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.CustomCmisService;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ImportServiceImpl implements ImportService, ImportEventListener {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ImportServiceImpl.class);

    /**
     * Joins importLocation with the temporary file names below; read from the JVM once at class
     * load.
     */
    private static final String SEPARATOR = System.getProperty("file.separator");
    /**
     * When true (default false), both import entry points register the override and relationships
     * stages instead of the new, relationships and existing object stages.
     */
    private static final String OVERRIDE_SHARED_KEY = "contentservices.import.override";

    private final CustomCmisService cmisService;
    private final ContentBundleFactory contentBundleFactory;
    private final RelationshipService relationshipService;
    private final RepositoryFactory repositoryFactory;
    private final CancelImportDao cancelImportDao;
    private final BackbaseConfiguration backbaseConfiguration;
    /**
     * Resolved once in the constructor and used as the parent of every temporary zip and unpack
     * directory.
     */
    private String importLocation;

    @Autowired
    public ImportServiceImpl(BackbaseConfiguration backbaseConfiguration,
                             ContentBundleFactory contentBundleFactory,
                             CustomCmisService cmisService,
                             RepositoryFactory repositoryFactory,
                             RelationshipService relationshipService,
                             CancelImportDao cancelImportDao) {
        this.cmisService = cmisService;
        this.repositoryFactory = repositoryFactory;
        this.contentBundleFactory = contentBundleFactory;
        this.relationshipService = relationshipService;
        // The raw configuration value passes through FileLocationHelper together with the warning
        // event to use when the setting is undefined.
        this.importLocation = FileLocationHelper.getFileLocation(
                (String)
                        backbaseConfiguration.getProperty("contentservices.importlocation"),
                LogEvents.WARN.IMPORT_LOCATION_UNDEFINED);
        this.backbaseConfiguration = backbaseConfiguration;
        this.cancelImportDao = cancelImportDao;

        LOGGER.info("Import Service configured with temporary import location '{}'", importLocation);
    }

    @Override
    @Transactional
    public void importStreamTransactional(final InputStream inputStream,
                                          final String parentPath,
                                          final Boolean createPath,
                                          final Boolean overwrite,
                                          final String repositoryId,
                                          final Boolean createRepository) throws IOException {
        // importStream turns every failure except cancellation into ImportException, so this catch
        // sees them all; it drops the cached repository service for repositoryId and rethrows.
        try {
            importStream(inputStream, parentPath, createPath, overwrite, repositoryId, createRepository);
        } catch (ImportException e) {
            repositoryFactory.removeRepositoryService(repositoryId);
            throw e;
        }
    }

    @Override
    public List<String> importStream(final InputStream inputStream,
                                     final String parentPath,
                                     final Boolean createPath,
                                     final Boolean overwrite,
                                     final String repositoryId,
                                     final Boolean createRepository) throws IOException {

        // Millisecond start time; the closing log divides by 1000 with integer division, so 2500
        // ms prints 2.
        long time = new Date().getTime();

        LOGGER.debug(
                "Importing content bundle stream (parentPath={}, createPath={}, overwrite={}, repositoryId={})",
                parentPath, createPath, overwrite, repositoryId);

        File contentBundleZip = null, bundleDirectory = null;
        List<String> failedItems = new ArrayList<>();

        try {
            // Clears any stop request left over from an earlier import, so only a stopImport
            // issued during this call can cancel it.
            cancelImportDao.cleanImportCancellation();

            contentBundleZip = convertStreamToZip(inputStream);
            bundleDirectory = unpack(contentBundleZip);
            final ContentBundle contentBundle = getContentBundle(bundleDirectory, createRepository);

            String repoId = null;
            if (!contentBundle.getContents().isEmpty()) {
                // Each item's first non-empty bb:repositoryId property is removed so the stages
                // never see it; the outer loop keeps going, so the last such item decides repoId.
                for (ContentItem item : contentBundle.getContents()) {
                    if(!item.getProperties().isEmpty()) {
                        Iterator<? extends ContentItemProperty> itemPropertyIterator = item.getProperties().iterator();
                        while (itemPropertyIterator.hasNext()) {
                            ContentItemProperty prop = itemPropertyIterator.next();
                            if (prop.getPropertyId().equals("bb:repositoryId") && StringUtils.isNotEmpty(prop.getValue())) {
                                repoId = prop.getValue();
                                itemPropertyIterator.remove();
                                break;
                            }
                        }
                    }
                }
            }

            // The bundle's value is used only when it is exactly contentRepository; a bundle
            // naming "myRepo", or none at all, falls back to the repositoryId argument.
            repoId = (repoId == null ||
                    !"contentRepository".equals(repoId)) ? repositoryId : repoId;

            // Returning here skips the timing log but still runs cleanup in finally; the returned
            // list is empty.
            if (cancelImportDao.isImportCancelled()) {
                return failedItems;
            }

            final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repoId,
                    LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_IMPORT_DOCUMENT);
            // When the parent folder is missing and createPath is false this throws, and the catch
            // below rethrows it as ImportException.
            validateImportParentFolderExists(repositoryService, parentPath, createPath);
            final ImportSettings settings = new ImportSettings(cmisService,
                    relationshipService,
                    repositoryService,
                    cancelImportDao,
                    parentPath,
                    overwrite);

            ContentBundleImporter contentBundleImporter = ContentBundleImporter.newImporter();

            contentBundleImporter.addEventListener(this);
            // Stages are registered on the importer in this order; the override key replaces the
            // new and existing object stages with one override stage.
            if (backbaseConfiguration.getBoolean(OVERRIDE_SHARED_KEY, false)) {
                contentBundleImporter
                        .addStage(new OverrideObjectImportStage(contentBundle, settings))
                        .addStage(new RelationshipsImportStage(contentBundle, settings));
            } else {
                contentBundleImporter
                        .addStage(new NewObjectsImportStage(contentBundle, settings))
                        .addStage(new RelationshipsImportStage(contentBundle, settings))
                        .addStage(new ExistingObjectsImportStage(contentBundle, settings));
            }
            contentBundleImporter.startImport();
            // Only paths the importer reports as errors end up in failedItems.
            failedItems.addAll(contentBundleImporter.getErrors());
        } catch (ImportCancelledException e) {
            //import is over
            repositoryFactory.deleteRepository(repositoryId);
        } catch (Exception e) {
            // Any failure other than cancellation removes the cached service for the repositoryId
            // argument and is rethrown as ImportException with the original message and cause.
            // Cancellation instead deletes that repository and carries on to return failedItems,
            // which is still empty because the addAll above never ran.
            repositoryFactory.removeRepositoryService(repositoryId);
            throw new ImportException(e.getMessage(), e);
        } finally {
            // Runs on success, cancellation and failure; either argument may still be null if
            // writing or unpacking failed before it was set.
            cleanup(contentBundleZip, bundleDirectory);
        }

        LOGGER.info("\n\n************** IMPORT PORTAL TOOK {}s *****************\n\n",
                (new Date().getTime() - time) / 1000);
        return failedItems;
    }

    @Override
    public List<String> importSharedContentBundle(InputStream in) throws ContentServicesImportException, IOException {
        long time = new Date().getTime();
        List<String> contentPaths = new ArrayList<>();

        File contentBundleZip = null, bundleDirectory = null;

        try {
            cancelImportDao.cleanImportCancellation();

            contentBundleZip = convertStreamToZip(in);
            bundleDirectory = unpack(contentBundleZip);
            ContentBundle contentBundle = getContentBundle(bundleDirectory, false);

            RepositoryService repositoryService = repositoryFactory.getRepositoryService(
                    "contentRepository",
                    LogEvents.ERROR.REPOSITORY_DOES_NOT_EXIST_IMPORT_DOCUMENT);
            validateImportParentFolderExists(repositoryService, "/", true);

            ImportSettings settings = new ImportSettings(cmisService,
                    relationshipService,
                    repositoryService,
                    cancelImportDao,
                    "/",
                    false);

            ContentBundleImporter contentBundleImporter = ContentBundleImporter.newImporter();

            contentBundleImporter.addEventListener(this);
            if (backbaseConfiguration.getBoolean(OVERRIDE_SHARED_KEY, false)) {
                contentBundleImporter
                        .addStage(new OverrideObjectImportStage(contentBundle, settings))
                        .addStage(new RelationshipsImportStage(contentBundle, settings));
            } else {
                contentBundleImporter
                        .addStage(new NewSharedObjectsImportStage(contentBundle, settings))
                        .addStage(new RelationshipsImportStage(contentBundle, settings))
                        .addStage(new ExistingSharedObjectsImportStage(contentBundle, settings));
            }

            contentBundleImporter.startImport();

            // The returned list holds only the paths the importer reports as errors.
            contentPaths.addAll(contentBundleImporter.getErrors());
        } catch (SQLException e) {
            throw new ImportException(e);
        } finally {
            cleanup(contentBundleZip, bundleDirectory);
        }

        LOGGER.info("\n\n************** IMPORT TOOK {}s *****************\n\n",
                (new Date().getTime() - time) / 1000);

        return contentPaths;
    }

    @Override
    public void stopImport() throws ContentServicesImportException {
        try {
            cancelImportDao.informAboutImportCancellation();
        } catch (SQLException e) {
            LOGGER.error(LogEvents.ERROR.DATABASE_ERROR, e);
            throw new ContentServicesImportException(e.getMessage());
        }
    }

    @Override
    public void handleImportEvent(ContentItem contentItem,
                                  ObjectData repositoryObject,
                                  ImportEventType eventType,
                                  ImportStage currentStage,
                                  ImportSettings settings) {

        // Stages report processed and skipped items here; this listener only logs at debug,
        // printing (none) when there is no repository object, as for new items skipped by the
        // existing-object stage.
        LOGGER.debug("Import event {} for import stage {}. Repository object: {}",
                eventType, currentStage.getClass().getSimpleName(),
                repositoryObject == null ? "(none)" : repositoryObject.getId());
    }


    /**
     * A null result and a not-found exception are treated alike. With createPath true the whole
     * missing folder tree is created; otherwise the error is logged and the import refused.
     */
    private void validateImportParentFolderExists(RepositoryService repositoryService, String parentPath,
                                                  boolean createPath) {
        // The lookup throws when the path is absent; that counts as no parent folder.
        ObjectData parentFolder;
        try {
            parentFolder = cmisService.getObjectByPath(
                    repositoryService.getRepositoryId(),
                    parentPath,
                    null,
                    false,
                    IncludeRelationships.NONE,
                    null,
                    null,
                    null,
                    null);
        } catch (CmisObjectNotFoundException e) {
            parentFolder = null;
        }

        if (parentFolder == null) {
            if (createPath) {
                repositoryService.createFolderTree(parentPath);
            } else {
                LOGGER.error(LogEvents.ERROR.IMPORT_PARENT_NOT_EXISTING, parentPath);
                throw new ContentServicesImportException(
                        "Import into non-existent parent folder: " + parentPath);
            }
        }
    }

    /**
     * Each deletion has its own try, so failing to remove the zip still lets the directory be
     * removed; failures are only warned about and never fail the import.
     */
    private void cleanup(File contentBundleZip, File bundleDirectory) {
        try {
            if (contentBundleZip != null) {
                FileUtils.forceDelete(contentBundleZip);
                LOGGER.debug("Removed file {} during export", contentBundleZip.getAbsoluteFile());

            }
        } catch (IOException e) {
            LOGGER.warn(LogEvents.WARN.REMOVE_FILE_IMPORT, contentBundleZip.getAbsoluteFile());
        }

        try {
            if (bundleDirectory != null) {
                FileUtils.deleteDirectory(bundleDirectory);
                LOGGER.debug("Removed folder {} during export", bundleDirectory.getAbsoluteFile());
            }
        } catch (IOException e) {
            LOGGER.warn(LogEvents.WARN.REMOVE_FILE_IMPORT, bundleDirectory.getAbsoluteFile());
        }

    }

    /**
     * With createRepository set, a repository definition found in the bundle directory is created
     * before the bundle is read; a null definition skips this and a JAXB error aborts with
     * ImportException.
     */
    private ContentBundle getContentBundle(File bundleDirectory, boolean createRepository) throws IOException {
        if (createRepository) {
            try {
                CmisRepositoriesType repository = contentBundleFactory.getRepository(bundleDirectory);
                if (repository != null) {
                    repositoryFactory.createRepositoryFromCmisRepositoriesType(repository);
                }
            } catch (JAXBException e) {
                LOGGER.error(LogEvents.ERROR.FAILED_TO_CREATE_REPOSITORY_DURING_STREAM_IMPORT, e);
                throw new ImportException("Could not create repository", e);
            }
        }

        ContentBundle contentBundle = contentBundleFactory.createBundle(bundleDirectory);
        // Only the exact format string 5.6 is accepted; any other value, including a null format,
        // aborts the import.
        if (!"5.6".equals(contentBundle.getFormat())) {
            LOGGER.warn(LogEvents.WARN.INCOMPATIBLE_BUNDLE_VERSION, contentBundle.getFormat());
            throw new ImportException("Could not import content bundle. Bundle version " + contentBundle.getFormat() + " is not compatible");
        }
        return contentBundle;
    }

    /**
     * Unpacks into a directory under importLocation named after the zip without its last four
     * characters, so abc.zip becomes abc; this matches because convertStreamToZip always appends
     * .zip.
     */
    private File unpack(File contentBundleZip) throws IOException {

        LOGGER.debug("unpack({})", contentBundleZip.getAbsolutePath());
        String filename = contentBundleZip.getName();
        String unzipDir = filename.substring(0, filename.length() - ".zip".length());
        File basedir = new File(importLocation + SEPARATOR + unzipDir);

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(contentBundleZip));
        ZipEntry zipEntry = null;

        zipEntry = zipIn.getNextEntry();
        while (zipEntry != null) {
            handleZipEntry(basedir, zipIn, zipEntry);
            zipEntry = zipIn.getNextEntry();
        }
        zipIn.close();

        return basedir;
    }

    /**
     * Directory entries are skipped; the folders a file needs are created by the mkdirs call made
     * for each file entry.
     */
    private void handleZipEntry(File basedir, ZipInputStream zipIn, ZipEntry zipEntry) throws IOException {
        if (!zipEntry.isDirectory()) {
            LOGGER.debug("unpacking entry:[{}]", zipEntry.getName());
            File fileEntry = new File(basedir, zipEntry.getName());
            // reject entries that would be written outside of the unpack directory
            if (!fileEntry.getCanonicalPath().startsWith(basedir.getCanonicalPath() + File.separator)) {
                // The separator appended to the base path stops a sibling such as /tmp/abcd from
                // passing the prefix check for base /tmp/abc; an entry like ../x resolves outside
                // the base and this IOException ends the unpack.
                throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
            }
            new File(fileEntry.getParent()).mkdirs();
            FileOutputStream fileOut = new FileOutputStream(fileEntry);
            IOUtils.copy(zipIn, fileOut);
            fileOut.close();
        }
    }

    /**
     * A random UUID file name keeps concurrent imports from writing to the same zip; the whole
     * stream is copied to disk before unpacking starts.
     */
    private File convertStreamToZip(InputStream inputStream) throws IOException {
        LOGGER.debug("convertStreamToBundle(<stream>)");

        String filename = (UUID.randomUUID().toString() + ".zip");
        File importedFile = new File(importLocation + SEPARATOR + filename);
        LOGGER.debug("Writing stream contents to [{}]", importedFile.getAbsolutePath());

        FileUtils.copyInputStreamToFile(inputStream, importedFile);
        return importedFile;
    }
}
