/*
 * Declares creating or updating one content item from a FileToUpload, with an Unrestricted
 * variant; each returns a single string and may throw IOException.
 */
package com.galdalor.portal.contentservices.repository.service.api;

import com.galdalor.portal.contentservices.content.domain.FileToUpload;

import java.io.IOException;

public interface FileUploadService {

    String createOrUpdateContentItem(final FileToUpload file) throws IOException;

    String createOrUpdateContentItemUnrestricted(final FileToUpload file) throws IOException;
}
