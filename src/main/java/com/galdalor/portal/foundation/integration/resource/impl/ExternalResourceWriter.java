/*
 * ResourceWriter for setups where resources live externally. Every write operation, including
 * handleZip, handleFile, copyInputstream, storeBundle and deleteResources, only logs at debug
 * level and returns normally. Import flows therefore continue without storing anything locally.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class ExternalResourceWriter extends AbstractResourceWriter {

    /**
     * Log output from this class is reported under the DummyResourceWriter logger name.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(DummyResourceWriter.class);

    @Override
    public void handleZip(final File zipFile, final Map<String, String> params) throws ResourceWriteException {
        LOGGER.debug("ExternalResourceWriter.handleZip: no op");
    }

    @Override
    public String handleFile(final MultipartFile file, final String targetPath)
        throws ResourceWriteException, DataException {
        LOGGER.debug("ExternalResourceWriter.handleFile: no op");
        // Callers expecting the stored path receive null, so any code that uses the return value
        // must handle null.
        return null;
    }

    @Override
    public void copyInputstream(final InputStream input, final String location) {
        LOGGER.debug("copyInputstream(input,{}): no op", location);
    }

    @Override
    public void storeBundle(final ImportBundle importBundle, final boolean overwrite) throws ResourceWriteException {
        LOGGER.debug("ExternalResourceWriter.storeBundle: no op");
    }

    @Override
    public void deleteResources(final String itemResourcesPath) throws ResourceWriteException {
        LOGGER.debug("ExternalResourceWriter.deleteResources: no op");
    }
}
