/*
 * Declares import of content from a ZipInputStream, with an Unrestricted variant; both may throw
 * IOException.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import java.io.IOException;
import java.util.zip.ZipInputStream;

public interface ContentApiImportService {

    void importZip(final ZipInputStream zip) throws IOException;

    void importZipUnrestricted(final ZipInputStream zip) throws IOException;
}
