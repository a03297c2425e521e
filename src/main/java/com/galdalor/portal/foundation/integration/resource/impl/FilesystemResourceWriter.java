/*
 * Writes uploaded files, input streams, zip archives and import bundles into a directory tree
 * under the configured resource location, and deletes from it. The constructor fixes that root
 * once from configuration. Single writes, deletes and bundle copies turn their relative path into
 * a File through resolveInRoot, which rejects any path whose canonical form lands outside the
 * root. Single-file writes then call createParents so missing folders exist before the write. I/O
 * failures are logged and rethrown as ResourceWriteException.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.configuration.ResourceLocationConfiguration;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

public class FilesystemResourceWriter extends AbstractResourceWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilesystemResourceWriter.class);

    /**
     * Set once in the constructor; every relative path handled here is resolved against it, and
     * handleZip expands archives directly into it.
     */
    private File resourcesRoot;

    @Autowired
    public FilesystemResourceWriter(ResourceLocationConfiguration resourceLocationConfiguration) {
        // A null path makes orElseThrow call filesystemConfigurationError, which logs and returns
        // the exception, so the writer cannot be constructed without a configured location.
        final String externalContextRoot = Optional.ofNullable(resourceLocationConfiguration.getPath())
                .orElseThrow(this::filesystemConfigurationError);
        this.resourcesRoot = new File(externalContextRoot);
    }

    @Override
    public String handleFile(MultipartFile file, String targetPath) throws ResourceWriteException, DataException {
        // The cleaned path is both resolved and returned, so the caller gets back the normalized
        // relative location rather than its raw input.
        final String clean = PathUtils.cleanPath(targetPath);
        final File storeLocation = resolveInRoot(clean);
        createParents(storeLocation);
        try {
            // An existing file is overwritten; the only trace is this warning.
            if (storeLocation.exists()) {
                LOGGER.warn(
                    "File already existed at location: {}. Please verify that the overwrite was intentional",
                    storeLocation.getAbsolutePath());
            }
            file.transferTo(storeLocation);
            return clean;
        } catch (IOException e) {
            LOGGER.warn(
                "Could not create file: {}. Reason: {}. Please check the file system and permissions for the specified file or folder", storeLocation, e.getMessage());
            throw new ResourceWriteException("Could not write to file: " + storeLocation, e);
        }
    }

    @Override
    public void copyInputstream(InputStream input, String location) throws ResourceWriteException {
        LOGGER.debug("copyInputstream(input,{})", location);
        final File newResource = resolveInRoot(location);
        createParents(newResource);
        // Try-with-resources closes the output file, but the input stream is left open for the
        // caller to close.
        try (FileOutputStream output = new FileOutputStream(newResource)) {
            IOUtils.copy(input, output);
        } catch (IOException e) {
            LOGGER.warn(
                "Could not create file: {}. Reason: {}. Please check the file system and permissions for the specified file or folder",newResource.getAbsolutePath(),e.getMessage());
            throw new ResourceWriteException("Error writing to file: " + newResource.getAbsolutePath(), e);
        }
    }

    @Override
    public void deleteResources(String itemResourcesPath) throws ResourceWriteException {
        final File file = resolveInRoot(itemResourcesPath);
        // deleteQuietly removes a file or a whole directory tree and swallows failures, so a
        // missing path is not an error here; only resolveInRoot can throw.
        FileUtils.deleteQuietly(file);
    }

    @Override
    public void handleZip(File zipFile, Map<String, String> params) throws ResourceWriteException {
        // The entries are unpacked below the resources root, keeping their paths.
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipUtil.expandZipFile(zip, resourcesRoot);
        } catch (IOException e) {
            throw new ResourceWriteException("zip file error", e);
        }
    }

    @Override
    public void storeBundle(ImportBundle importBundle, boolean clean) throws ResourceWriteException {
        final File sourceFolder = importBundle.getBundleLocation();
        // Each bundled item gets the whole bundle folder copied into its own import location.
        for (BundledItem bundledItem : importBundle.getBundledItems()) {
        final File targetFolder = resolveInRoot(bundledItem.getImportLocation());
        try {
            // Cleanup any resources currently present
            if (clean) {
                // With clean set, the old folder is removed first so files absent from the bundle
                // do not survive; without it, copyDirectory merges into the folder and overwrites
                // same-named files.
                FileUtils.deleteQuietly(targetFolder);
            }
            final FileFilter fileFilter = EXCLUDE_MODEL_FILTER;

            // copyDirectory creates the target folder when needed and copies only entries accepted
            // by the filter.
            FileUtils.copyDirectory(sourceFolder, targetFolder, fileFilter);

        } catch (IOException e) {
            throw new ResourceWriteException("IOException while storing bundle", e);
        }
        }
    }

    private FoundationConfigurationException filesystemConfigurationError() {
        LOGGER.error(
            "Property 'portal.resourcelocation.path' must be configured for import/export to work. When export/import is activated "
                + "in the configuration, the mentioned property must also be set.");
        return new FoundationConfigurationException(
            "Property 'portal.resourcelocation.path' must be configured for import/export to work. When export/import is activated "
                + "in the configuration, the mentioned property must also be set.");
    }

    /**
     * Example: with root /data/res, "../etc/x" canonicalizes to /data/etc/x and is rejected.
     * Path.startsWith compares whole name elements, so /data/res2/x is also rejected rather than
     * passing as a string prefix. The method returns the non-canonical File built from the root
     * and the input.
     */
    private File resolveInRoot(String relativePath) throws ResourceWriteException {
        final File resolved = new File(resourcesRoot, relativePath);
        try {
            final File canonicalRoot = resourcesRoot.getCanonicalFile();
            final File canonicalResolved = resolved.getCanonicalFile();
            if (!canonicalResolved.toPath().startsWith(canonicalRoot.toPath())) {
                throw new ResourceWriteException("Path " + relativePath + " is outside of the resources location");
            }
        } catch (IOException e) {
            throw new ResourceWriteException("Could not resolve path: " + relativePath, e);
        }
        return resolved;
    }

    private void createParents(File storeLocation) throws ResourceWriteException {
        if (!storeLocation.getParentFile().exists()) {
            boolean created = storeLocation.getParentFile().mkdirs();
            // A false result from mkdirs aborts the write with ResourceWriteException before any
            // file is opened.
            if (!created) {
                File parent = storeLocation.getParentFile();
                LOGGER.warn(
                    "Could not create directory: {}. Please check the file system and permissions for the specified file or folder", parent);
                throw new ResourceWriteException("The folder " + parent + " could not be created");
            }
        }
    }
}
