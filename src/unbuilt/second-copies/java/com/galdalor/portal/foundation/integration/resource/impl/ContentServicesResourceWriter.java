/*
 * Writes uploaded files, input streams and import bundles into the content service by packing them
 * into a temporary zip and handing that zip to ContentServicesDao. Every write path ends in
 * storeFileIntoCS, which builds the archive in the configured temp directory, stores it and
 * deletes it. The public entry points also remove their own temporary input files in finally
 * blocks. Entries are laid out under the target path, and files ending in model.xml are skipped
 * while walking directories. Deletion goes straight to the DAO and only logs failures.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.commons.utils.ZipUtil;
import com.galdalor.portal.commons.configuration.FileSystemProperties;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.content.ContentServicesDao;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesCommunicationException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesResourceNotFoundException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ResourceWriteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * {@link com.galdalor.portal.foundation.integration.resource.ResourceWriter} implementation for
 * Content Services.
 */
public class ContentServicesResourceWriter extends AbstractResourceWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentServicesResourceWriter.class);

    private final ContentServicesDao contentServicesDao;
    private final FileSystemProperties fileSystemProperties;

    public ContentServicesResourceWriter(ContentServicesDao contentServicesDao, FileSystemProperties fileSystemProperties) {
        this.contentServicesDao = contentServicesDao;
        this.fileSystemProperties = fileSystemProperties;
    }

    @Override
    public String handleFile(MultipartFile file, String targetPath) throws ResourceWriteException, DataException {
        // The cleaned path is both the location inside the zip and the return value, so callers
        // learn where the file was stored.
        String cleanedPath = PathUtils.cleanPath(targetPath);
        final File convertedFile = multipartToFile(file);
        try {
            storeFileIntoCS(cleanedPath, convertedFile);
        } finally {
            // Runs even when storing fails, so the temporary copy of the upload is removed whether
            // or not the store succeeded.
            FileUtils.deleteQuietly(convertedFile);
        }

        return cleanedPath;
    }

    @Override
    public void copyInputstream(InputStream input, String location) throws DataException, ResourceWriteException {
        // A random UUID name keeps concurrent copies from colliding in the shared temp directory.
        final File tempFile = new File(fileSystemProperties.getTempDir(), UUID.randomUUID().toString());
        try {
            FileUtils.copyInputStreamToFile(input, tempFile);
            String cleanedPath = PathUtils.cleanPath(location);
            storeFileIntoCS(cleanedPath, tempFile);
        } catch (IOException e) {
            // The IOException can come from copying the stream; it is wrapped with its message
            // kept.
            throw new ResourceWriteException(e.getMessage(), e);
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    @Override
    public void storeBundle(ImportBundle importBundle) throws ResourceWriteException {
        final File root = importBundle.getBundleLocation();
        final BundledItem bundledItem = importBundle.getBundledItem();
        final String prefix = bundledItem.getImportLocation();

        // Zips the whole bundle location so that its files sit under the item's import location in
        // the content service.
        storeFileIntoCS(prefix, root);
    }

    @Override
    public void deleteResources(String itemResourcesPath) {
        try {
            // Failures are only logged as warnings, so a missing or unreachable resource does not
            // stop the caller.
            contentServicesDao.deleteResource(itemResourcesPath);
        } catch (ContentServicesCommunicationException | ContentServicesResourceNotFoundException e) {
            LOGGER.warn("Content Services Response is not as expected. {}Check content services communication and service requests", e.getMessage());
        }
    }

    /**
     * Recursively adds actualPath under zipPath. A directory yields an entry ending in a slash,
     * followed by its filtered children; a file yields one entry holding its bytes. For zipPath
     * items/x over a folder holding a.txt and sub/b.png, the entries are items/x/, items/x/a.txt,
     * items/x/sub/ and items/x/sub/b.png.
     */
    private void zip(ZipOutputStream zipOut, String zipPath, File actualPath) throws IOException {
        if (actualPath.isDirectory()) {
            zipOut.putNextEntry(new ZipEntry(zipPath + "/"));
            final File[] children = actualPath.listFiles(EXCLUDE_MODEL_FILTER);
            // listFiles returns null when the directory cannot be listed, and then only the
            // directory entry is written.
            if (children != null) {
                for (File child : children) {
                    zip(zipOut, zipPath + "/" + child.getName(), child);
                }
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(zipPath));
            FileUtils.copyFile(actualPath, zipOut);
            // Directory entries are not closed here, because the next putNextEntry closes the open
            // entry.
            zipOut.closeEntry();
        }
    }

    /**
     * Converts {@link MultipartFile} instance to {@link File}. Store them into temp directory.
     */
    public File multipartToFile(MultipartFile multipart) throws ResourceWriteException {
        // only the bare file name is kept, so the upload cannot escape the temp directory
        File convertedFile = new File(fileSystemProperties.getTempDir(), UUID.randomUUID().toString() + "-" + new File(multipart.getOriginalFilename()).getName());
        try {
            // Writes the upload into the temp file, whose random prefix keeps uploads with the
            // same name apart. An IO failure is logged and rethrown as ResourceWriteException.
            multipart.transferTo(convertedFile);
            return convertedFile;
        } catch (IOException e) {
            LOGGER.error("Can't store resources to content services, cause {}. Check log for detailed information about the error", e.getMessage());
            throw new ResourceWriteException("IOException importing bundle to content services", e);
        }
    }

    /**
     * Prepare the file in ZIP format and store it into Content services.
     *
     * @param path path to resource in CS.
     * @param file file which one should be stored to CS.
     */
    private void storeFileIntoCS(String path, File file) throws ResourceWriteException {
        // A random archive name keeps concurrent stores from overwriting each other's zip.
        final String tempZipFileName = UUID.randomUUID().toString() + ".zip";
        final File zipFile = new File(fileSystemProperties.getTempDir(), tempZipFileName);

        try (final FileOutputStream zipFileOutputStream = new FileOutputStream(zipFile)) {
            try (final ZipOutputStream zipOut = new ZipOutputStream(zipFileOutputStream)) {
                // createParents gets the same path and writes to the stream before zip does, so
                // whatever it adds comes first in the archive.
                ZipUtil.createParents(zipOut, path);
                zip(zipOut, path, file);
            }

            // Runs only after the inner block has closed the ZipOutputStream, which finishes the
            // archive. Storing inside that block would send an incomplete zip.
            contentServicesDao.store(zipFile);
        } catch (IOException e) {
            LOGGER.error("Can't store resources to content services, cause {}. Check log for detailed information about the error", e.getMessage());
            throw new ResourceWriteException("IOException importing bundle to content services", e);
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error("Can't store resources to content services, cause {}. Check log for detailed information about the error", e.getMessage());
            throw new ResourceWriteException("Service exception importing bundle to content services", e);
        } finally {
            LOGGER.debug("Deleting temporary zip {} file created for CS imports :" , getFileName(zipFile));
            // Removes the temporary zip whether storing succeeded or failed.
            FileUtils.deleteQuietly(zipFile);
        }
    }

    private String getFileName(File file) {
        return file != null ? file.getName() : null;
    }
}
