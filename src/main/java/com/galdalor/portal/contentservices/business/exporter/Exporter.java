package com.galdalor.portal.contentservices.business.exporter;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.contentservices.business.exception.ExportException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A single export strategy; each instance builds one bundle per call and returns the whole ZIP as
 * bytes, held fully in memory.
 */
public interface Exporter {

    /**
     * Export the provided content items from repository to zip file
     */
    byte[] export(final String repositoryId, final ContentRefs refs, final String[] metadata)
            throws ExportException, IOException, SQLException;

}
