/*
 * Adapts in-memory Content Services content to Spring's Resource interface. Most calls are
 * delegated to a ByteArrayResource, while the filename and lastModified come from values given at
 * construction. The content path is kept only for the error message of getFile.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class ContentServicesResource implements Resource {
    private final ByteArrayResource byteArrayResource;
    private final String contentPath;
    private final long lastModified;
    private final String filename;

    public ContentServicesResource(CanonicalPath contentPath, ByteArrayResource byteArrayResource,
                                   long lastModified, String filename) {
        this.contentPath = contentPath.getPath();
        this.byteArrayResource = byteArrayResource;
        this.lastModified = lastModified;
        this.filename = filename;
    }

    @Override
    public boolean exists() {
        return byteArrayResource.exists();
    }

    @Override
    public boolean isReadable() {
        return byteArrayResource.isReadable();
    }

    @Override
    public boolean isOpen() {
        return byteArrayResource.isOpen();
    }

    @Override
    public URL getURL() throws IOException {
        // URL and URI come from the wrapped byte array resource, not from contentPath.
        return byteArrayResource.getURL();
    }

    @Override
    public URI getURI() throws IOException {
        return byteArrayResource.getURI();
    }

    /**
     * Always throws, so file-based callers such as the zip walk in AbstractResourceReader cannot
     * read these resources.
     */
    @Override
    public File getFile() throws IOException {
        // getting a file is not supported
        throw new IOException("Content Services resources, not backed by a file (" + contentPath + ")");
    }

    @Override
    public long lastModified() throws IOException {
        // Returns the timestamp supplied at construction rather than anything derived from the
        // bytes.
        return lastModified;
    }

    @Override
    public Resource createRelative(String relativePath) throws IOException {
        return byteArrayResource.createRelative(relativePath);
    }

    @Override
    public String getFilename() {
        // Returns the name given at construction, which may differ from what the wrapped resource
        // reports.
        return filename;
    }

    @Override
    public long contentLength() {
        return byteArrayResource.contentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return byteArrayResource.getInputStream();
    }

    @Override
    public String getDescription() {
        return byteArrayResource.getDescription();
    }
}
