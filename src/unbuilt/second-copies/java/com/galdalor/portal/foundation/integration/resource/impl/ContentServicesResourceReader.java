/*
 * Reads item resources from the content service through ContentServicesDao and maps its two
 * failure types onto IO and runtime exceptions. String reads and Resource reads both go through
 * readByteArrayResource, which fetches the bytes, while exists asks for the item's metadata
 * document instead. A missing resource becomes an IOException and an unreachable service becomes a
 * FoundationRuntimeException. readResource and exists then wrap their IOExceptions as
 * FoundationRuntimeException too. Directory copies are fetched as a zip export and expanded
 * locally.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.commons.utils.ZipUtil;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.content.ContentServicesDao;
import com.galdalor.portal.foundation.integration.resource.content.dto.Document;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesCommunicationException;
import com.galdalor.portal.foundation.integration.resource.exceptions.ContentServicesResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * {@link com.galdalor.portal.foundation.integration.resource.ResourceReader} implementation for
 * Content Services.
 */
public class ContentServicesResourceReader extends AbstractResourceReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentServicesResourceReader.class);

    private final ContentServicesDao contentServicesDao;

    public ContentServicesResourceReader(ContentServicesDao contentServicesDao) {
        this.contentServicesDao = contentServicesDao;
    }

    @Override
    public String readAsString(CanonicalPath path) throws IOException {
        final ByteArrayResource resource = readByteArrayResource(path);
        // The bytes are decoded as UTF-8, whatever encoding the stored content used.
        return new String(resource.getByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean exists(CanonicalPath path) {
        try {
            // Overrides the base check so that existence comes from the item lookup rather than
            // from downloading the bytes. A DAO failure of either kind ends up as a
            // FoundationRuntimeException, not as false.
            boolean exists = readContentItem(path) != null;
            return exists;
        } catch (IOException e) {
            LOGGER.error("Static resource is not available. Check bundle being imported");
            throw new FoundationRuntimeException("Could not retrieve static resource from content services for resource path " + path.getPath());
        }
    }

    @Override
    protected Resource readResource(CanonicalPath path) {
        try {
            // Each call stamps the resource with the current time as its modification time. The
            // file name comes from the last path segment.
            return new ContentServicesResource(path, readByteArrayResource(path), Instant.now().toEpochMilli(), getFileName(path.getPath()));
        } catch (IOException e) {
            throw new FoundationRuntimeException(e);
        }
    }

    private Document readContentItem(CanonicalPath path) throws IOException {
        try {
            return contentServicesDao.getContentItem(path.getPath());
        } catch (ContentServicesCommunicationException | ContentServicesResourceNotFoundException e) {
            LOGGER.error("Problems accessing resource file for item: '{}'. Check item configuration", path.getPath());
            throw new IOException("Specified resource path is not available:" + path.getPath());
        }
    }

    private ByteArrayResource readByteArrayResource(CanonicalPath path) throws IOException {
        try {
            // Not-found stays a checked IOException that the caller can handle. A communication
            // failure escapes as an unchecked FoundationRuntimeException.
            return contentServicesDao.getResource(path.getPath());
        } catch (ContentServicesResourceNotFoundException e) {
            LOGGER.error("Problems accessing resource file for item: '{}'. Check item configuration", path.getPath());
            throw new IOException("Static resource not found in content services: " + path.getPath());
        } catch (ContentServicesCommunicationException e) {
            LOGGER.error("Cannot connect to content service. Check content services if it is up and running");
            throw new FoundationRuntimeException(
                    "Content Services is not accessible, unable to access the static resource: " + path.getPath());
        }
    }

    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        try {
            // The DAO exports the directory as a zip. Try-with-resources closes the ZipFile after
            // it has been expanded into targetDirectory.
            try (ZipFile zipFile = new ZipFile(contentServicesDao.exportResources(directoryPath).toFile())) {
                ZipUtil.expandZipFile(zipFile, targetDirectory);
            }
        } catch (ContentServicesResourceNotFoundException | ContentServicesCommunicationException e) {
            throw new IOException("CS error while exporting content for path:" + directoryPath);
        }
    }

    @Override
    public String getStaticResourcesRoot(String defaultRoot, String contextPath) {
        // Appends the DAO's content stream path directly to defaultRoot, with no separator added
        // between them.
        return defaultRoot + contentServicesDao.getResourceContentStreamPath();
    }

    private String getFileName(String path) {
        // Keeps only the last path element, so items/a/logo.png yields logo.png.
        return Paths.get(path).getFileName().toString();
    }
}
