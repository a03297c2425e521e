/*
 * Base for resource writers. It supplies widget-definition extraction from an uploaded zip and
 * leaves storing, zip handling, upload and deletion to subclasses. extractWidgetDefinitionData
 * opens the zip, lets findIndexFileEntry pick the entry to read, and returns that entry's name and
 * bytes as WidgetDefinitionData. The finally block closes the zip whenever it was opened.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.WidgetDefinitionData;
import com.galdalor.portal.foundation.integration.resource.logging.LogEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractResourceWriter implements ResourceWriter {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ResourceWriter.class);

    protected static final FileFilter EXCLUDE_MODEL_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // This is a plain suffix match on the absolute path, so both /w/model.xml and
            // /w/mymodel.xml are excluded.
            return !pathname.getAbsolutePath().endsWith("model.xml");
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public WidgetDefinitionData extractWidgetDefinitionData(File file) throws ResourceWriteException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            final ZipEntry indexEntry = findIndexFileEntry(zipFile);
            // A zip with no entry ending in index.html cannot yield a definition and fails with
            // the UNABLE_TO_EXTRACT_WIDGET message.
            if (indexEntry == null) {
                throw new ResourceWriteException(LogEvents.ERROR.UNABLE_TO_EXTRACT_WIDGET.getMessage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            final InputStream inputStream = zipFile.getInputStream(indexEntry);
            IOUtils.copy(inputStream, out);
            inputStream.close();
            out.close();
            return new WidgetDefinitionData(indexEntry.getName(), out.toByteArray());
        } catch (IOException e) {
            // I/O failures while opening or reading the zip are logged and rethrown wrapped in
            // ResourceWriteException.
            LOGGER.error(LogEvents.ERROR.UNABLE_TO_EXTRACT_WIDGET, e.getMessage(), e);
            throw new ResourceWriteException(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // A failed close is only logged as a warning, so it does not replace the
                    // result or the exception already on its way out.
                    LOGGER.warn(LogEvents.WARN.COULD_NOT_CLOSE, zipFile.getName());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void storeBundle(ImportBundle importBundle, boolean overwrite) throws ResourceWriteException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void handleZip(File zipfile, Map<String, String> sharedFiles) throws ResourceWriteException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String handleFile(MultipartFile file, String fileName) throws ResourceWriteException, DataException;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void deleteResources(String path) throws ResourceWriteException;

    private ZipEntry findIndexFileEntry(final ZipFile zipResource) {
        final Enumeration<? extends ZipEntry> entries = zipResource.entries();
        ZipEntry indexEntry = null;
        while (entries.hasMoreElements()) {
            final ZipEntry zipEntry = entries.nextElement();
            // The first entry, in the zip's own order, whose name ends in index.html wins at any
            // depth: "a/index.html" before "b/index.html" yields the first. Returns null when no
            // entry matches.
            if (zipEntry.getName().endsWith("index.html")) {
                indexEntry = zipEntry;
                break;
            }
        }
        return indexEntry;
    }
}
