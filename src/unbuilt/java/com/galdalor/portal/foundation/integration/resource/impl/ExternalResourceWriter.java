/*
 * Provides a resource writer in which every operation only writes a debug log line and touches no
 * files or streams.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.exceptions.ResourceWriteException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * The implementation of {@link AbstractResourceWriter} for external profile. All methods are no-op.
 */
public class ExternalResourceWriter extends AbstractResourceWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalResourceWriter.class);

    @Override
    public String handleFile(MultipartFile file, String targetPath)
            throws ResourceWriteException, DataException {
        LOGGER.debug("ExternalResourceWriter.handleFile: no op");
        // Callers always get null back here, so any code that uses the returned value must allow
        // for it.
        return null;
    }

    @Override
    public void copyInputstream(InputStream input, String location) {
        // The input stream is neither read nor closed here, so the caller keeps ownership of it.
        LOGGER.debug("copyInputstream(input,{}): no op", location);
    }

    @Override
    public void storeBundle(ImportBundle importBundle) throws ResourceWriteException {
        LOGGER.debug("ExternalResourceWriter.storeBundle: no op");
    }

    @Override
    public void deleteResources(String itemResourcesPath) throws ResourceWriteException {
        // Nothing under itemResourcesPath is removed, and no ResourceWriteException is ever
        // thrown.
        LOGGER.debug("ExternalResourceWriter.deleteResource: no op");
    }

}
