/*
 * Stores bundle files and resource files under a base directory chosen by the caller. saveBundle
 * writes a bundle to baseLocation/<bundle type string>. getBundleFile, getBundle and
 * isBundleFilePresent resolve that same path, so a bundle saved for a type is found again by that
 * type. saveResource writes raw bytes to a relative path beneath the base and refuses any path
 * whose canonical form leaves it. Missing arguments are logged as error events and rejected with
 * IllegalArgumentException.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.PortalServerBundleDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 *
 * Implementation of PortalServerBundleDao
 *
 */
@Repository("portalServerBundleDao")
public class PortalServerBundleDaoImpl extends FileSystemDaoImpl implements PortalServerBundleDao {

    /**
     * Shared static logger; error calls pass a LogEvents constant plus the values that describe
     * the failure.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PortalServerBundleDaoImpl.class);


    /**
     * Checks the stream and the base location before touching the disk, creates the directory tree
     * if it is missing, and returns the full path written. For example, base "/bundles/7" and a
     * type whose toString is "X" give "/bundles/7" + separator + "X".
     */
    @Override
    public String saveBundle(final InputStream pBundleStream, final String baseLocation,
                             final BundleType pBundleType) throws IllegalArgumentException, IOException {

        if (pBundleStream == null) {
            LOGGER.error(LogEvents.ERROR.SAVING_BUNDLE_FAILED_STREAM_MISSING, baseLocation);
            throw new IllegalArgumentException("The input bundle stream provided cannot be null");
        }

        if (baseLocation == null) {
            LOGGER.error(LogEvents.ERROR.SAVING_BUNDLE_FAILED_BASE_LOCATION_MISSING);
            throw new IllegalArgumentException("baseLocation cannot be null");
        }

        final File targetDirectory = new File(baseLocation);
        // mkdirs returns false both when the directory already exists and when it cannot be
        // created; only a newly created directory is logged, and neither case stops the method
        // here.
        if (targetDirectory.mkdirs()) {
            LOGGER.debug("Created directory {}", targetDirectory.getAbsolutePath());
        }

        // The file name comes from pBundleType, matching getBundleFile.
        final String bundleLocation = baseLocation + File.separator + pBundleType.toString();

        LOGGER.debug("Storing bundle at: " + bundleLocation);
        //load the raw inputstream into the file system
        streamToFileSystem(pBundleStream, bundleLocation);

        return bundleLocation;
    }

    /**
     * resourceName uses '/' as its separator and is converted to the platform separator, so
     * "css/site.css" becomes "css\site.css" on Windows. The target is then checked against the
     * base, parent directories are created, and the bytes are written; a write failure is logged
     * and rethrown unchanged.
     */
    @Override
    public void saveResource(final byte[] resourceData,
            final String baseLocation, final String resourceName) throws IOException {

        final String resourcePath = resourceName.replace("/", File.separator);

        final File targetFile = new File(baseLocation + File.separator + resourcePath);
        // This check runs before mkdirs, so a name such as "../other/x" is rejected before any
        // directory outside the base is created.
        if (!isInsideBaseLocation(baseLocation, targetFile)) {
            LOGGER.error(LogEvents.ERROR.FAILED_SAVE_RESOURCE, targetFile);
            throw new IOException("Resource " + resourceName + " resolves outside of the base location");
        }
        if (targetFile.getParentFile().mkdirs()) {
            LOGGER.debug("Created directory {}", targetFile.getParent());
        }
        LOGGER.debug("Storing bundle at: {}", targetFile);
        try {
            FileUtils.writeByteArrayToFile(targetFile, resourceData);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.FAILED_SAVE_RESOURCE, targetFile);
            throw e;
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. Throws
     * IOException if a path cannot be canonicalised.
     */
    private static boolean isInsideBaseLocation(final String baseLocation, final File targetFile) throws IOException {
        String basePath = new File(baseLocation + File.separator).getCanonicalPath();
        // getCanonicalPath normally drops a trailing separator, so it is added back. Without it,
        // base "/data/b" would accept "/data/bb/x", because "/data/bb/x" starts with "/data/b" but
        // not with "/data/b/".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetFile.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Opens a new stream on the resolved file, which the caller must close; throws
     * FileNotFoundException when no bundle of that type exists under the base.
     */
    @Override
    public InputStream getBundle(final String baseLocation, final BundleType pBundleType) throws FileNotFoundException {
        final File bundleFile = getBundleFile(baseLocation, pBundleType);
        return new FileInputStream(bundleFile);
    }

    /**
     * Only validates the arguments and builds the path; the file system is not accessed.
     */
    @Override
    public File getBundleFile(final String baseLocation, final BundleType pBundleType) {
        validateBundleCreationInput(baseLocation, pBundleType);
        // As in saveBundle, the file name here comes from pBundleType, so reads and writes agree.
        return new File(new File(baseLocation), pBundleType.toString());
    }

    /**
     * Returns false rather than throwing when either the base directory or the bundle file is
     * missing; only invalid arguments throw.
     */
    @Override
    public boolean isBundleFilePresent(final String baseLocation, final BundleType bundleType) {
        validateBundleCreationInput(baseLocation, bundleType);
        if ((new File(baseLocation)).exists()) {
            return (new File(new File(baseLocation), bundleType.toString())).exists();
        } else {
            return false;
        }
    }

    /**
     * The type is checked before the location, so when both are invalid the type error is raised.
     * hasText rejects null, empty and whitespace-only locations.
     */
    private void validateBundleCreationInput(final String baseLocation, final BundleType pBundleType) {
        if (pBundleType == null) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_BUNDLE_INPUT_VARIABLES_FAILED_MISSING_BUNDLE_TYPE, baseLocation);
            throw new IllegalArgumentException("The Bundle type provided cannot be null");
        }

        if (!StringUtils.hasText(baseLocation)) {
            LOGGER.error(
                LogEvents.ERROR.VALIDATION_BUNDLE_INPUT_VARIABLES_FAILED_MISSING_BASE_LOCATION,
                baseLocation,
                pBundleType
            );

            throw new IllegalArgumentException("The location cannot be empty");
        }
    }
}
