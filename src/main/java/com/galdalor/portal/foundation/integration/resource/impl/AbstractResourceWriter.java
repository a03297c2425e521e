/*
 * Base for resource writers that implements only widget definition extraction. It opens a widget
 * package as a zip, takes the first entry whose name ends in index.html, and returns that entry's
 * name and bytes as WidgetDefinitionData. Storing bundles, handling zips and files, and deleting
 * resources stay abstract, and copyInputstream from the interface is left to subclasses too.
 * Subclasses also get a shared filter that drops model.xml files.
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

    /**
     * The logger is named after the ResourceWriter interface, not this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ResourceWriter.class);
    /**
     * Only the suffix is checked, so 'a/model.xml' and also 'a/widgetmodel.xml' are rejected, and
     * every other path is accepted.
     */
    protected static final FileFilter EXCLUDE_MODEL_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return !pathname.getAbsolutePath().endsWith("model.xml");
        }
    };

    @Override
    public WidgetDefinitionData extractWidgetDefinitionData(File file) throws ResourceWriteException {

        // Declared outside the try so the finally block can close it when the lookup or the copy
        // fails.
        ZipFile zipFile = null;

        try {

            zipFile = new ZipFile(file);

            final ZipEntry indexEntry = findIndexFileEntry(zipFile);

            // A package with no index.html entry fails with the extraction error text instead of
            // returning null.
            if (indexEntry == null) {
                throw new ResourceWriteException(LogEvents.ERROR.UNABLE_TO_EXTRACT_WIDGET.getMessage());
            }

            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            // This stream is closed only after a copy that succeeds; on failure, closing the
            // ZipFile in finally also closes streams opened from it.
            final InputStream inputStream = zipFile.getInputStream(indexEntry);

            IOUtils.copy(inputStream, out);
            inputStream.close();
            out.close();

            // The entry's full name is kept, so a package holding 'widget/index.html' gives that
            // path, not just 'index.html'.
            return new WidgetDefinitionData(indexEntry.getName(), out.toByteArray());

        } catch (IOException e) {
            // Any I/O failure, including a file that is not a valid zip, is logged and then
            // rethrown wrapped.
            LOGGER.error(LogEvents.ERROR.UNABLE_TO_EXTRACT_WIDGET, e.getMessage(), e);
            throw new ResourceWriteException(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // A failed close is only logged, so it does not replace the result or the
                    // exception already being thrown.
                    LOGGER.warn(LogEvents.WARN.COULD_NOT_CLOSE, zipFile.getName());
                }
            }
        }

    }

    /**
     * Inheritors must implement this to store the contents of a bundle
     * 
     * @param importBundle
     * @param isCleanInstall 
     * @throws ResourceWriteException
     */
    @Override
    public abstract void storeBundle(ImportBundle importBundle, boolean isCleanInstall) throws ResourceWriteException;
    @Override
    public abstract void handleZip(File uploadFile, Map<String, String> paramsMap) throws ResourceWriteException;
    @Override
    public abstract String handleFile(MultipartFile uploadedFile, String url) throws ResourceWriteException, DataException;
    @Override
    public abstract void deleteResources(String path) throws ResourceWriteException;

    /**
     * Walks the entries in the zip's directory order and stops at the first name ending in
     * index.html. A nested 'docs/index.html' matches as well as a root-level one, so when several
     * match, the earliest listed wins. It returns null when none match.
     */
    private ZipEntry findIndexFileEntry(ZipFile zipResource) {

        final Enumeration<? extends ZipEntry> entries = zipResource.entries();
        ZipEntry indexEntry = null;
        while (entries.hasMoreElements()) {
            final ZipEntry zipEntry = entries.nextElement();
            if (zipEntry.getName().endsWith("index.html")) {
                indexEntry = zipEntry;
                break;
            }
        }

        return indexEntry;
    }

}
