/*
 * Rejects resource and bundle imports. Five of the six ResourceWriter methods log a warning event
 * and throw ResourceWriteException, while deleteResources only logs at debug level and returns.
 * Creating an instance logs a warning that resource import is disabled, so this setup shows in the
 * log once per instance.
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

/**
 * Dummy implementation, that warns and throws {@link ResourceWriteException}s
 */
public class DummyResourceWriter implements ResourceWriter {

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(DummyResourceWriter.class);

    public DummyResourceWriter() {
        LOGGER.warn(LogEvents.WARN.RESOURCE_IMPORT_DISABLED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleZip(File zipFile, Map<String, String> params) throws ResourceWriteException {
        // The path is read before the throw, so a null zipFile ends in NullPointerException
        // instead of ResourceWriteException.
        LOGGER.warn(LogEvents.WARN.HANDLE_ZIP_DISABLED, zipFile.getAbsolutePath());
        throw new ResourceWriteException("Import of resource bundles is disabled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WidgetDefinitionData extractWidgetDefinitionData(File zipFile) throws ResourceWriteException {
        LOGGER.warn(LogEvents.WARN.EXTRACT_WIDGET_DISABLED, zipFile.getAbsolutePath());
        throw new ResourceWriteException("Import of resource bundles is disabled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeBundle(ImportBundle importBundle, boolean overwrite) throws ResourceWriteException {
        LOGGER.warn(LogEvents.WARN.IMPORT_BUNDLE_DISABLED);
        // Same refusal for package bundles; neither importBundle nor overwrite is inspected.
        throw new ResourceWriteException("Import of package bundles is disabled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteResources(String itemResourcesPath) {
        // Returns normally, so removing resources never fails with this writer.
        LOGGER.debug("DummyResourceWriter.deleteResources: no op, no resources to delete");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String handleFile(MultipartFile file, String targetPath) throws ResourceWriteException, DataException {
        // The MultipartFile itself is passed as a log argument, so its string form appears in the
        // message.
        LOGGER.warn(LogEvents.WARN.IMPORT_FILE_DISABLED, file, targetPath);
        throw new ResourceWriteException("Import of resources is disabled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyInputstream(InputStream input, String location) throws ResourceWriteException {
        // The literal "input" fills the slot where handleFile logs the file, because a stream has
        // no name to log.
        LOGGER.warn(LogEvents.WARN.IMPORT_FILE_DISABLED, "input", location);
        throw new ResourceWriteException("Import of resources is disabled");

    }

}
