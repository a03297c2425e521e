/*
 * Base ResourceWriter that gives subclasses a shared file filter for skipping model files.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import java.io.FileFilter;

/**
 * Abstract {@link com.galdalor.portal.foundation.integration.resource.ResourceWriter} implementation.
 */
public abstract class AbstractResourceWriter implements ResourceWriter {
    /**
     * Rejects any file whose absolute path ends in model.xml, so both /b/model.xml and
     * /b/datamodel.xml are rejected.
     */
    protected static final FileFilter EXCLUDE_MODEL_FILTER = (pathname) -> {
        return !pathname.getAbsolutePath().endsWith("model.xml");
    };
}
