package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomResourceBusinessProcess;
import com.galdalor.portal.manager.business.pmlogging.LogEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

/**
 * Custom resource business process implementation.
 *
 * Stores each uploaded resource in its own newly created temporary directory.
 */
@Service("CustomResourceBusinessProcess")
public class CustomResourceBusinessProcessImpl implements CustomResourceBusinessProcess {

    /**
     * Logger for this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(CustomResourceBusinessProcessImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String handleResourceUpload(final String fileName, InputStream fileData) throws IOException {

        LOGGER.debug("handleResourceUpload({},[data])", fileName);

        // keep only the last path segment so the file stays inside the upload directory
        String safeFileName = new File(fileName).getName();

        // A random directory per upload lets files with the same name sit side by side without
        // overwriting each other.
        String uploadDirName = UUID.randomUUID().toString();

        File uploadDir = createUploadDirectory(uploadDirName);
        storeUploaded(safeFileName, fileData, uploadDir);

        // The returned value is relative to the temp directory, as "<uuid>/<name>".
        return uploadDirName + "/" + safeFileName;
    }

    /**
     * Store an uploaded file in an (already existing) directory.
     *
     * @param fileName
     *            Filename for the file to be stored
     * @param fileData
     *            Data input stream for the file to be stored
     * @param uploadDir
     *            Directory in which to store the file
     * @throws IOException
     *             When the file can not be stored
     */
    private void storeUploaded(final String fileName, final InputStream fileData, final File uploadDir) throws IOException {

        LOGGER.debug("storeUploaded({}, [data], {})", fileName, uploadDir.getAbsolutePath());

        File uploaded = new File(uploadDir, fileName);
        // The stream is always closed, even if the copy fails. The input stream is not closed here
        // and stays the caller's to close.
        try (FileOutputStream out = new FileOutputStream(uploaded)) {
            IOUtils.copy(fileData, out);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.FILE_UPLOAD_ERROR, fileName, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Create a directory to store uploaded resources.
     *
     * @param uploadDirName
     *            The name of the directory that should be created
     * @return A file representation of the directory just created
     * @throws IOException
     *             When the directory can not be created
     */
    private File createUploadDirectory(final String uploadDirName) throws IOException {

        File uploadDir = new File(FileUtils.getTempDirectory(), uploadDirName);

        // If mkdirs returns false, including when the directory already exists, the upload fails
        // and is not written into an existing directory.
        if (!uploadDir.mkdirs()) {
            LOGGER.error(LogEvents.ERROR.UPLOAD_DIR_CREATE_ERROR, uploadDirName);
            throw new IOException("Failed to create temp directory for upload");
        }
        return uploadDir;
    }
}
