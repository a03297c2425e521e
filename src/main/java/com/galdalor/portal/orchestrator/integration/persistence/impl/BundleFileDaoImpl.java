package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorBundleException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportExceptionType;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.InboundBundleDao;
import com.galdalor.portal.orchestrator.integration.persistence.OutboundBundleDao;
import com.galdalor.portal.orchestrator.integration.util.FileLastModifiedComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.stereotype.Repository;

/**
 * Implementation of the bundle database access object serialises bundles to a directory and also extracts bundles from a
 * file system directory.
 * 
 */
@Repository("bundleFileDao")
public class BundleFileDaoImpl extends FileSystemDaoImpl implements OutboundBundleDao, InboundBundleDao {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(BundleFileDaoImpl.class);
    private static final String META_DATA_FILE_NAME = "metadata.xml";

    private final Marshaller marshaller;
    private final Unmarshaller unmarshaller;

    /**
     * Constructor.
     * @param pMarshaller
     *            Jaxb marshaller
     * @param pUnmarshaller
     *            Jaxb unmarshaller
     */
    @Autowired
    public BundleFileDaoImpl(@Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            @Qualifier("jaxb2Marshaller") Unmarshaller pUnmarshaller) {
        marshaller = pMarshaller;
        unmarshaller = pUnmarshaller;
    }

    @Override
    public void bundleDirectory(String sourceDirectory, String targetDirectory, BackbaseArchiveBundle bundle)
            throws IOException {

        BackbaseArchive archive = bundle.getBackbaseArchive();
        String archiveId = archive.getPackageId();
        String location = bundleDirectory(archiveId, sourceDirectory, targetDirectory, archive,
                archive.isIncludesContent());
        bundle.setLocation(location);
        File file = new File(location);
        // The length is read after the zip file has been closed, so it is the final size on disk.
        bundle.setLength(file.length());
    }

    @Override
    public void bundleDirectory(String sourceDirectory, String targetDirectory, WorkPackageBundle bundle,
            boolean includeContent)
            throws IOException {

        WorkPackage metadata = bundle.getWorkPackage();
        String workPackageUid = metadata.getUuid();
        String location = bundleDirectory(workPackageUid, sourceDirectory, targetDirectory, metadata, includeContent);
        // Only the location is recorded here. No length is set, unlike for archive bundles.
        bundle.setStoredLocation(location);
    }

    private String bundleDirectory(String packageId, String sourceDirectory, String targetDirectory, Object metadata, 
            boolean includeContent) throws IOException {

        // The name is derived from the package id. For example, id "p1" and target "/out" give
        // "/out/p1.zip". A second bundle with the same id overwrites the earlier one.
        String storeLocation = targetDirectory + File.separator + packageId + ".zip";

        File directory = new File(targetDirectory);
        // mkdirs returns false when the directory already exists, so only an actual creation is
        // logged.
        if (directory.mkdirs()) {
            LOGGER.info("Created directory: {}", directory.getAbsolutePath());
        }

        LOGGER.trace("Zipping directory: {}", storeLocation);

        // Leverage an output stream on the file system to store the bundle on the file system.
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(storeLocation));

            // We need to be opened to add the meta data.
            addMetaDataToZip(zos, metadata);

            // Add the bundle directory and all of its content.
            addBundleDirectory(zos, sourceDirectory, includeContent);

        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.ZIP_BUNDLE_IO_ERROR, sourceDirectory, storeLocation, ioe.getMessage());
            throw ioe;

        } finally {
            // Close the output stream...
            close(zos);
        }

        LOGGER.trace("Zipped directory {}", storeLocation);

        return storeLocation;
    }

    /**
     * Zips the bundle directory to an output stream.
     * 
     * @param zipOutputStream the zip output stream.
     * @param sourceDirectory the directory to zip.
     * @param includeContent boolean indicating if content should be included in the archive.
     * @throws IOException if an error occurs in writing the zip archive.
     */
    private void addBundleDirectory(ZipOutputStream zipOutputStream, String sourceDirectory,
            boolean includeContent) throws IOException {

        File directory = new File(sourceDirectory);
        File[] children = directory.listFiles();

        // An empty or unreadable source directory is an error, but the zip file has already been
        // created with its metadata entry. The finally block in the caller closes that partial zip
        // file and leaves it in place.
        if (children == null || children.length == 0) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error(LogEvents.ERROR.EMPTY_BUNDLE_DIRECTORY, directory.getAbsolutePath());
            }

            throw new FileNotFoundException("No bundles were found in the directory: " + directory.getAbsolutePath());
        }

        // Every archive has a single top-level folder named after the source directory. For a
        // source of "/tmp/abc", entries become "abc/" and "abc/child".
        String packageIdDir = directory.getName() + '/';
        zipOutputStream.putNextEntry(new ZipEntry(packageIdDir));
        zipOutputStream.closeEntry();

        for (File child : children) {
            zip(packageIdDir, zipOutputStream, child, includeContent);
        }

    }

    /**
     * Recursively zips out a file or directory to the zip output stream.
     * 
     * @param prefix the directory structure to prefix.
     * @param zipOutputStream the output stream to which the structure is dumped.
     * @param source the source file or directory to zip.
     * @param includeContent boolean indicating if content should be included in the archive.
     * @throws IOException any exception that occurs in writing the archive.
     */
    private void zip(String prefix, ZipOutputStream zipOutputStream, File source, boolean includeContent)
            throws IOException {
        try {

            if (source.isDirectory()) {
                String zipPath = prefix + source.getName() + '/';
                zipOutputStream.putNextEntry(new ZipEntry(zipPath));

                File[] children = source.listFiles();
                if (children != null) {
                    for (File child : children) {
                        zip(zipPath, zipOutputStream, child, includeContent);
                    }
                }
            } else if (isContent(source) && !includeContent) {
                // Skip content if it should not be included.
                return;
            } else {
                String zipPath = prefix + source.getName();
    
                try {
                    zipOutputStream.putNextEntry(new ZipEntry(zipPath));
                    // The whole file is written into the current entry. The stream must stay open
                    // because more entries follow.
                    FileUtils.copyFile(source, zipOutputStream);
    
                } catch (IOException ioe) {
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error(LogEvents.ERROR.COULD_NOT_ZIP_FILE, source.getAbsolutePath(), ioe.getMessage());
                    }
    
                    throw ioe;
                }
            }

        } finally {
            // Close the current entry.
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Indicates if the source file is content.
     *
     * @param file the file.
     * @return <code>true</code> if the file relates to content, <code>false</code> if otherwise.
     */
    private boolean isContent(File file) {
        return BundleType.CONTENT_SERVICES.toString().equals(file.getName())
                || BundleType.CONTENT_SERVICES_CMIS.toString().equals(file.getName())
                || BundleType.CONTENT_SERVICES_CS.toString().equals(file.getName());
    }

    /**
     * Adds the meta data to the zip output stream.
     * 
     * The actual bundle I/O meta data is persisted as a file called metadata.xml
     *
     * @param zos the zipped output stream.
     * @throws IOException any exception that occurs during the writing of the metadata.
     */
    private void addMetaDataToZip(ZipOutputStream zos, Object metaData) throws IOException {

        // The metadata is always the first entry. Readers look it up by the fixed name at the
        // archive root.
        zos.putNextEntry(new ZipEntry(META_DATA_FILE_NAME));

        // The marshaller writes straight into the open entry. If it closed the stream, the
        // following entries would fail.
        marshaller.marshal(metaData, new StreamResult(zos));

        zos.closeEntry();
    }

    /**
     * Extracts a bundle to the file system.
     *
     * @param workPackageBundleZipFile The WorkPackage Bundle zip file.
     * @param configurationDTO The configuration containing information about file system locations.
     * @throws IOException If an error occurs while extracting the bundle from the file system.
     */
    private void extractInboundBundle(ZipFile workPackageBundleZipFile, ConfigurationDTO configurationDTO)
            throws IOException {

        Enumeration<? extends ZipEntry> entries = workPackageBundleZipFile.entries();

        List<File> foildersList = new ArrayList<File>();

        while (entries.hasMoreElements()) {

            ZipEntry entry = entries.nextElement();

            // Exclude metadata.
            if (META_DATA_FILE_NAME.equals(entry.getName())) {
                // The metadata entry is read separately by extractBundle and is never written to
                // disk.
                continue;
            }

            // Where the file will be raw extracted.
            String targetLocation = configurationDTO.getExtractLocation() + File.separator + entry.getName();
            
            try {
                // Runs before the entry is written. A traversal failure copies the archive to the
                // suspicious location and deletes the directories created so far from this
                // archive, then rethrows. The finally block in extractBundle still moves the
                // original to the failed location.
                PathUtils.checkPathTraversal(targetLocation, configurationDTO.getExtractLocation(),
                    workPackageBundleZipFile.getName()
                );
            } catch (IOException ioe) {
                copyBundleToDir(
                    new File(workPackageBundleZipFile.getName()), 
                    new File(configurationDTO.getSuspiciousLocation())
                );
                cleanExtractedBundle(foildersList);
                throw ioe;
            }
            
            File targetFile = new File(targetLocation);

            // Entry might be a directory. If that's the case, just create the folder.
            if (entry.isDirectory()) {
                // Directories are recorded so that a later traversal failure can delete them. For
                // file entries, the parent directory is recorded instead.
                foildersList.add(targetFile);
                if (targetFile.mkdirs()) {
                    LOGGER.debug("Created directory: {}", targetFile);
                }
                continue;
            }

            File directory = targetFile.getParentFile();
            foildersList.add(directory);
            if (directory.mkdirs()) {
                LOGGER.debug("Created directory: {}", directory);
            }

            InputStream inputStream = null;
            // It is a file, need to extract it to the file system.
            try {
                inputStream = workPackageBundleZipFile.getInputStream(entry);
                streamToFileSystem(inputStream, targetLocation);

            } catch (IOException ioe) {
                // Unlike a traversal failure, a write failure leaves the data already extracted in
                // place.
                LOGGER.error(LogEvents.ERROR.EXTRACT_BUNDLE_IO_ERROR, workPackageBundleZipFile.getName(),
                        targetLocation, ioe.getMessage());
                throw ioe;

            } finally {
                close(inputStream);
            }

        }
    }

    @Override
    public WorkPackage extractNextWorkPackage(String zipDirectory, ConfigurationDTO configurationDTO) {

        try {

            // Returns null when the queue is empty. The cast fails if the metadata describes
            // another type.
            return (WorkPackage) extractNextBundle(zipDirectory, configurationDTO);

        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.EXTRACT_BUNDLE_FROM_FILE_SYSTEM_ERROR, zipDirectory,
                    configurationDTO.getExtractLocation(), ioe.getMessage());
            throw new OrchestratorBundleException("Extracting the WorkPackage failed", ioe);
        }

    }

    
    
    @Override
    public WorkPackage extractWorkPackage(String zipFilePath, ConfigurationDTO configurationDTO) {
        try {
            return (WorkPackage) extractBundle(zipFilePath, configurationDTO);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.EXTRACT_BUNDLE_FROM_FILE_SYSTEM_ERROR, zipFilePath,
                    configurationDTO.getExtractLocation(), ioe.getMessage());
            throw new OrchestratorBundleException("Extracting the WorkPackage failed", ioe);
        }
    }

    /**
     * Extracts a generic bundle object from the zip directory specified. The zip directory is scanned for a candidate
     * bundle to extract.
     * 
     * @param zipDirectory holds the bundles to extract.
     * @return The extracted bundle or <code>null</code> if there was not bundle to extract.
     * @throws IOException if the bundle could not be extract to the file system.
     */
    private Object extractNextBundle(String zipDirectory, ConfigurationDTO configurationDTO) throws IOException {

        Object result = null;

        File bundleQueue = new File(zipDirectory);
        // listFiles returns null if the path is not a directory or cannot be read. Both that case
        // and an empty queue return null rather than throwing.
        File[] availableBundles = bundleQueue.listFiles();

        // There is something in there, extract it.
        if (availableBundles != null && availableBundles.length != 0) {
            // The order comes from FileLastModifiedComparator, and the first element is taken as
            // the next bundle. Every entry in the directory is treated as a bundle, including
            // subdirectories.
            File[] availableBundlesByDate = sortByDate(availableBundles);

            String bundleFilePathToExtract = availableBundlesByDate[0].getAbsolutePath();

            result = extractBundle(bundleFilePathToExtract, configurationDTO);
        }

        return result;
    }

    /**
     * Extracts a bundle.
     * 
     * @param bundleFilePath the file path of the bundle to extract.
     * @return The extracted bundle.
     * @throws IOException if the extraction failed in any way.
     */
    private Object extractBundle(String bundleFilePath, ConfigurationDTO configurationDTO) throws IOException {
        String destinationPath = configurationDTO.getFailedLocation();
        
        InputStream inputStream = null;
        File bundleFileToExtract = null;
        ZipFile bundleZipFile = null;
        try {
            bundleFileToExtract = new File(bundleFilePath);

            LOGGER.debug("Extracting file [{}]", bundleFileToExtract.getAbsolutePath());

            // Extract and unmarshall the metadata to check if the archive is valid.
            bundleZipFile = new ZipFile(bundleFileToExtract);
            ZipEntry workPackageEntry = getMetadataEntry(bundleZipFile);
            
            // An archive without metadata.xml at its root is rejected. The
            // OrchestratorImportException raised here is not an IOException, so the public callers
            // let it pass through unwrapped.
            if (workPackageEntry == null) {
                LOGGER.error(LogEvents.ERROR.BUNDLE_EXTRACTION_INVALID_ARCHIVE, bundleFilePath,
                        configurationDTO.getExtractLocation());

                throw new OrchestratorImportException(
                        OrchestratorImportExceptionType.ERROR_INVALID_ARCHIVE.getMessage());
            }

            inputStream = bundleZipFile.getInputStream(workPackageEntry);

            // Unmarshalling.
            Object result = unmarshaller.unmarshal(new StreamSource(inputStream));

            // Extract the archive.
            extractInboundBundle(bundleZipFile, configurationDTO);

            // Extractions done.
            bundleZipFile.close();
            
            // Switched only after the archive has been fully extracted and closed. Any exception
            // before this point leaves the bundle destined for the failed location.
            destinationPath = configurationDTO.getCompletedLocation();
            LOGGER.debug("Move workpackage {}", bundleFileToExtract);

            // return the unmarshalled result.
            return result;
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_BUNDLE_EXTRACTION_FAILED, bundleFilePath,
                    configurationDTO.getExtractLocation(), ioe.getMessage());

            throw ioe;
        } finally {
            // Runs on success and on failure. destinationPath still holds the failed location
            // unless the extraction reached the point where it is switched to the completed
            // location, so an archive that throws is filed as failed. The bundle file is moved
            // even when the zip file was never opened.
            if (bundleZipFile != null) {
                try {
                    bundleZipFile.close();
                } catch (IOException closeioe) {
                    LOGGER.error(LogEvents.ERROR.COULD_NOT_CLOSE_ZIP_FILE, bundleFilePath, closeioe.getMessage());
                }
            }
            cleanup(inputStream, bundleFileToExtract, destinationPath);
        }
    }

    /**
     * Clean up after a bundle extraction attempt.
     * 
     * @param inputStream the inputStream.
     * @param bundleFileToExtract the bundle file to extract.
     * @param destinationPath the directory the bundle file is moved to.
     */
    private void cleanup(InputStream inputStream, File bundleFileToExtract, String destinationPath) {
        // Close it I/O.
        IOUtils.closeQuietly(inputStream);

        // Move the workpackage from the inbound queue to the destination directory.
        if (bundleFileToExtract != null) {

            String pathname = destinationPath + File.separator + bundleFileToExtract.getName();
            File backupFile = new File(pathname);
            try {
                FileUtils.moveFile(bundleFileToExtract, backupFile);
            } catch (IOException copyioe) {
                // Fallback used when the move fails, for example across file systems. After a copy
                // the original still sits in the inbound queue, so a later scan can pick it up
                // again.
                copyBundle(bundleFileToExtract, backupFile);
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(LogEvents.WARN.BUNDLE_MOVE_FAILED, bundleFileToExtract.getAbsolutePath(),
                            backupFile.getAbsolutePath());
                }
            }

        }
    }
    
    /**
     * Copies a bundle.
     * 
     * @param bundleFileToExtract - bundle file to be copied
     * @param backupFile - destination file
     */
    private void copyBundle(File bundleFileToExtract, File backupFile) {
        try {
            FileUtils.copyFile(bundleFileToExtract, backupFile);
        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(LogEvents.WARN.BUNDLE_COPY_FAILED, bundleFileToExtract.getAbsolutePath(),
                        backupFile.getAbsolutePath());
            }
        }
    }
    
    /**
     * Copies a bundle file to a directory.
     * 
     * @param bundleFileToExtract - bundle file to be copied
     * @param destDir - destination directory
     */
    private void copyBundleToDir(File bundleFileToExtract, File destDir) {
        try {
            // Failures are only logged, so the traversal error raised by the caller is not masked.
            FileUtils.copyFileToDirectory(bundleFileToExtract, destDir);
        } catch (IOException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(LogEvents.WARN.BUNDLE_COPY_FAILED, bundleFileToExtract.getAbsolutePath(),
                        destDir.getAbsolutePath());
            }
        }
    }
    
    /**
     * Removes all extracted data for a suspicious bundle.
     * 
     * @param foildersList - list of folders to be deleted
     */
    private void cleanExtractedBundle(List<File> foildersList) {
        for (File folder : foildersList) {
            if (folder.exists()) {
                try {
                    // The recorded list may hold nested or repeated folders. The exists check
                    // skips those already deleted with a parent.
                    FileUtils.deleteDirectory(folder);
                } catch (IOException e) {
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn(LogEvents.WARN.FOLDER_DELETE_FAILED, folder.getPath());
                    }
                }
            }
        }
    }

    @Override
    public boolean verifyMetadataEntry(String zipFilePath) {
        ZipFile bundleZipFile = null;
        try {
            bundleZipFile = new ZipFile(zipFilePath);
            ZipEntry metadataEntry = getMetadataEntry(bundleZipFile);

            // Only the presence of metadata.xml is checked. Its content is not validated.
            return (metadataEntry != null);
        } catch (IOException e) {
            // An unreadable or non-zip file counts as having no metadata rather than failing.
            return false;
        } finally {
            if (bundleZipFile != null) {
                try {
                    bundleZipFile.close();
                } catch (IOException ioe) {
                    LOGGER.error(LogEvents.ERROR.COULD_NOT_CLOSE_ZIP_FILE, zipFilePath, ioe.getMessage());
                }
            }
        }
    }

    private ZipEntry getMetadataEntry(ZipFile bundleZipFile) {
        return bundleZipFile.getEntry(META_DATA_FILE_NAME);
    }

    @Override
    public BackbaseArchive extractNextBackbaseArchive(String zipDirectory, ConfigurationDTO configurationDTO) {
        try {

            // Returns null when the queue is empty. IOExceptions are reported as an invalid
            // archive.
            return (BackbaseArchive) extractNextBundle(zipDirectory, configurationDTO);

        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.PORTAL_IMPORT_EXTRACT_BUNDLE_ERROR, zipDirectory,
                    configurationDTO.getExtractLocation(), ioe.getMessage());

            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_INVALID_ARCHIVE.getMessage(),
                    ioe);
        }
    }

    @Override
    public BackbaseArchive extractBackbaseArchive(String zipFilePath, ConfigurationDTO configurationDTO) {
        try {

            // Unlike the queue variant, this extracts the given file directly. It is still moved
            // to the completed or failed location afterwards.
            return (BackbaseArchive) extractBundle(zipFilePath, configurationDTO);

        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.PORTAL_IMPORT_UPLOAD_BUNDLE_EXTRACTION_ERROR, zipFilePath,
                    configurationDTO.getExtractLocation(), ioe.getMessage());

            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_INVALID_ARCHIVE.getMessage(),
                    ioe);
        }
    }

    @Override
    public String saveInbound(InputStream pBundleStream, String baseLocation) throws IOException {
        // Persist the stream to the file system.

        if (pBundleStream == null) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SAVE_INCOMING_BUNDLE_STREAM_MISSING);
            throw new IllegalArgumentException("The WorkPackage Bundle input stream provided cannot be null");
        }

        // A random UUID name keeps concurrent saves into the same base location from colliding.
        String fileName = baseLocation + File.separator + UUID.randomUUID().toString() + ".zip";
        LOGGER.debug("Saving to file [{}]", fileName);

        File file = new File(fileName);

        // The directory might not exists now, try to create it.
        File directory = file.getParentFile();
        // The parent directory comes from baseLocation.
        if (directory.mkdirs()) {
            LOGGER.debug("Created directory: {}", directory.getPath());
        }

        try {
            streamToFileSystem(pBundleStream, fileName);
            return fileName;

        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SAVE_INCOMING_BUNDLE, fileName, ioe.getMessage());
            throw ioe;
        }
    }

    private File[] sortByDate(File[] files) {
        // The caller's array is cloned so that its order stays untouched.
        File[] sortedFiles = files.clone();
        Arrays.sort(sortedFiles, new FileLastModifiedComparator());

        return sortedFiles;
    }
}
