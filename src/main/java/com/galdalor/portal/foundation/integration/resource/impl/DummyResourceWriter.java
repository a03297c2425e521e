/*
 * ResourceWriter used when resource import is turned off. Creating an instance logs a warning.
 * Each import operation (handleZip, extractWidgetDefinitionData, storeBundle, handleFile,
 * copyInputstream) logs a warning with what was attempted and then throws ResourceWriteException,
 * so callers see a failure rather than a silent skip. deleteResources is the one call that
 * succeeds, as a debug-logged no-op, since there is nothing on disk to remove.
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

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class DummyResourceWriter implements ResourceWriter {

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(DummyResourceWriter.class);

    /**
     * The warning is emitted per instance, so each bean created from this class announces the
     * disabled state once at startup.
     */
    public DummyResourceWriter() {

        LOGGER.warn(LogEvents.WARN.RESOURCE_IMPORT_DISABLED);

    }

    @Override
    public void handleZip(final File zipFile, final Map<String, String> params) throws ResourceWriteException {
        LOGGER.warn(LogEvents.WARN.HANDLE_ZIP_DISABLED, zipFile.getAbsolutePath());
        throw new ResourceWriteException("Import of resource bundles is disabled");
    }

    @Override
    public WidgetDefinitionData extractWidgetDefinitionData(final File zipFile) throws ResourceWriteException {
        LOGGER.warn(LogEvents.WARN.EXTRACT_WIDGET_DISABLED, zipFile.getAbsolutePath());
        throw new ResourceWriteException("Import of resource bundles is disabled");
    }

    @Override
    public void storeBundle(final ImportBundle importBundle, final boolean overwrite) throws ResourceWriteException {
        LOGGER.warn(LogEvents.WARN.IMPORT_BUNDLE_DISABLED);
        throw new ResourceWriteException("Import of package bundles is disabled");

    }

    /**
     * Does not throw, so cleanup paths that delete an item's resources keep working while import
     * is disabled.
     */
    @Override
    public void deleteResources(final String itemResourcesPath) {
        LOGGER.debug("DummyResourceWriter.deleteResources: no op, no resources to delete");
    }

    @Override
    public String handleFile(final MultipartFile file, final String targetPath)
        throws ResourceWriteException, DataException {
        // The MultipartFile object itself is passed to the logger, so the log text depends on its
        // toString.
        LOGGER.warn(LogEvents.WARN.IMPORT_FILE_DISABLED, file, targetPath);
        throw new ResourceWriteException("Import of resources is disabled");
    }

    @Override
    public void copyInputstream(final InputStream input, final String location) throws ResourceWriteException {
        // The stream cannot be described meaningfully, so the literal "input" takes its place in
        // the log event.
        LOGGER.warn(LogEvents.WARN.IMPORT_FILE_DISABLED, "input", location);
        throw new ResourceWriteException("Import of resources is disabled");
    }
}
