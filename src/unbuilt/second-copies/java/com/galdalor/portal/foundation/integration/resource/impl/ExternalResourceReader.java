/*
 * Resolves resources as URLs relative to a configured internal URL and reads them over that
 * connection, while reporting a separate external URL as the static resources root. The
 * constructor requires both URLs and turns the internal one into a base UrlResource ending in a
 * slash. readResource joins each CanonicalPath onto that base, and readAsString downloads the
 * bytes through read. When a relative URL cannot be built, a placeholder resource is returned
 * whose stream fails, so the error shows up at read time. copy never moves any files.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.commons.configuration.ResourceLocationConfiguration;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Reader for resources served by an external server, resolved against the configured internal URL.
 * Note: Copying the files physically is not supported in this reader.
 */
public class ExternalResourceReader extends AbstractResourceReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalResourceReader.class);

    /**
     * Returned unchanged by getStaticResourcesRoot, whatever root or context path is passed.
     */
    private final String externalUrl;
    private final UrlResource internalUrlResource;

    @Autowired
    public ExternalResourceReader(ResourceLocationConfiguration resourceLocationConfiguration) {
        // The internal URL is checked first, so when both properties are missing only the internal
        // error is raised.
        String internalUrl = Optional.ofNullable(resourceLocationConfiguration.getInternalurl())
                .orElseThrow(this::internalConfigurationError);
        externalUrl = Optional.ofNullable(resourceLocationConfiguration.getExternalurl())
                .orElseThrow(this::externalConfigurationError);
        try {
            String normalizedInternalUrl = internalUrl.endsWith("/") ? internalUrl : internalUrl + "/";
            internalUrlResource = new UrlResource(normalizedInternalUrl);
        } catch (MalformedURLException e) {
            LOGGER.error("Malformed external profile URL: '{}'. Verify that property"
                    + " 'portal.resourcelocation.internalurl' has a valid URL as a value", internalUrl, e);
            throw new FoundationConfigurationException("Malformed external profile URL: '" + internalUrl + "'");
        }
    }

    private byte[] read(CanonicalPath path)
            throws IOException {
        Resource r = readResource(path);
        InputStream is = null;
        try {
            is = r.getInputStream();
            // The whole response is buffered in memory before it is returned.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            IOUtils.copy(is, bao);
            bao.close();
            return bao.toByteArray();
        } finally {
            // The stream is closed even when copying fails; an exception from close itself still
            // propagates.
            safeClose(is);
        }
    }

    /**
     * Results are stored in the cache named "static", keyed by the path. When Spring caching is
     * active, a repeated read of an equal path skips the request; a thrown exception is not
     * cached.
     */
    @Override
    @Cacheable("static")
    public String readAsString(CanonicalPath path)
            throws IOException {
        // The bytes are decoded with the platform default charset, unlike the filesystem reader,
        // which always uses UTF-8.
        return new String(read(path));
    }

    @Override
    protected Resource readResource(CanonicalPath path) {
        try {
            URL relativeUrl = new URL(internalUrlResource.getURL(), path.getPath());
            return new UrlResource(relativeUrl);
        } catch (IOException e) {
            LOGGER.error("Malformed resource URL using relaive path: '{}'. Investigate how the invalid resource "
                    + "path got passed", path);
            return new InvalidResource(path.getPath());
        }
    }

    @Override
    public void copy(String directoryPath, File targetDirectory) throws IOException {
        // The target is null-checked only so the log line can be built.
        String targetPath = (targetDirectory == null) ? "null" : targetDirectory.getAbsolutePath();
        LOGGER.info("External resources not copied (from: {}, to: {})", directoryPath, targetPath);
    }

    @Override
    public String getStaticResourcesRoot(String defaultRoot, String contextPath) {
        return externalUrl;
        // Do not support slave contexts with external profile
    }

    /**
     * Closes the input stream if it is not null.
     * @param in stream to get closed
     */
    private void safeClose(InputStream in) throws IOException {
        if (in != null) {
            in.close();
        }
    }

    private FoundationConfigurationException externalConfigurationError() {
        LOGGER.error("External resource location is empty. Verify that property"
                + " 'portal.resourcelocation.externalurl' is present in the configuration and has a valid value");
        return new FoundationConfigurationException("External resource location is empty. Verify that property"
                + " 'portal.resourcelocation.externalurl' is present in the configuration and has a valid value");
    }

    private FoundationConfigurationException internalConfigurationError() {
        LOGGER.error("Internal resource location is empty. Verify that property"
                + " 'portal.resourcelocation.internalurl' is present in the configuration and has a valid value");
        return new FoundationConfigurationException("Internal resource location is empty. Verify that property"
                + " 'portal.resourcelocation.internalurl' is present in the configuration and has a valid value");
    }

    /**
     * {@link Resource} that is internally returned in case URL relative path cannot be built successfully.
     * Everything is a no-op in this class, except {@link #getInputStream()} method.
     * {@link #getInputStream()} always throws {@link FileNotFoundException} as a failure situation.
     */
    private static final class InvalidResource implements Resource {
        /**
         * Kept only to name the resource in the FileNotFoundException message.
         */
        private final String path;

        InvalidResource(String path) {
            this.path = path;
        }

        @Override
        public boolean exists() {
            return false;
        }

        @Override
        public boolean isReadable() {
            return false;
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public URL getURL() throws IOException {
            // getURL, getURI, getFile, createRelative and getFilename all return null, so code
            // that calls them on this resource must handle null.
            return null;
        }

        @Override
        public URI getURI() throws IOException {
            return null;
        }

        @Override
        public File getFile() throws IOException {
            return null;
        }

        @Override
        public long contentLength() throws IOException {
            return 0;
        }

        @Override
        public long lastModified() throws IOException {
            return 0;
        }

        @Override
        public Resource createRelative(String relativePath) throws IOException {
            return null;
        }

        @Override
        public String getFilename() {
            return null;
        }

        @Override
        public String getDescription() {
            // The description is fixed and does not include the path.
            return "Invalid resource due to malformed relative URL";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            throw new FileNotFoundException("Resource: '" + path + "' does not exist");
        }
    }

}
