/*
 * Declares export of the documents a QueryRequest selects into a caller-supplied ZipOutputStream,
 * with an Unrestricted variant; both may throw IOException.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.QueryRequest;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public interface ContentApiExportService {

    void export(final QueryRequest requestBody, final ZipOutputStream zip) throws IOException;

    void exportUnrestricted(final QueryRequest queryRequest, final ZipOutputStream zip) throws IOException;
}
