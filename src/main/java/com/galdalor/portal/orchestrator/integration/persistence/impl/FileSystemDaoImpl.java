package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Base class for DAOs that write to the file system.
 * 
 */
public class FileSystemDaoImpl {
    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(FileSystemDaoImpl.class);

    /**
     * Pipes the input stream to the specified location using an assumed {@link FileOutputStream}.
     * 
     * @param pInputStream the stream to read from
     * @param pLocation the path of the file to write
     * @throws IOException if the file cannot be written
     */
    protected void streamToFileSystem(InputStream pInputStream, String pLocation)
            throws IOException {
        FileOutputStream fos = null;
        try {
            // An existing file at the location is overwritten.
            fos = new FileOutputStream(pLocation);
            IOUtils.copy(pInputStream, fos);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.FAILED_STREAM_TO_FILE_SYSTEM, pLocation, ioe.getMessage());
            // The error is logged and then rethrown unchanged, so callers still see the original
            // exception.
            throw ioe;
        } finally {
            // The output stream is closed on every path; the input stream is left open for the
            // caller to manage.
            close(fos);
        }
    }

    protected void close(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (IOException e) {
                // A failure to close is only logged, so it never hides an exception already thrown
                // by the write.
                LOGGER.warn(LogEvents.WARN.COULD_NOT_CLOSE, pCloseable.getClass(), e.getMessage());
            }
        }
    }
}
