/*
 * Spring Resource for content fetched from the content service, with its bytes held in memory by a
 * ByteArrayResource. Existence, readability, length, streams, URL, URI, relative lookups and
 * description all delegate to that wrapped resource. The modification time and file name are
 * values fixed by the caller at construction. The canonical path is kept only as text, for the
 * message raised by getFile.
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

    /**
     * Only the path string is taken from contentPath, which therefore must be non-null.
     */
    public ContentServicesResource(CanonicalPath contentPath, ByteArrayResource byteArrayResource, long lastModified, String filename) {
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
        return byteArrayResource.getURL();
    }

    @Override
    public URI getURI() throws IOException {
        return byteArrayResource.getURI();
    }

    @Override
    public File getFile() throws IOException {
        // Always fails because the bytes live only in memory. Callers that need the data use
        // getInputStream or contentLength instead.
        throw new IOException("Content Services resources, not backed by a file (" + contentPath + ")");
    }

    @Override
    public long lastModified() throws IOException {
        // Returns the value given at construction, not one read from the content service.
        return lastModified;
    }

    @Override
    public Resource createRelative(String relativePath) throws IOException {
        return byteArrayResource.createRelative(relativePath);
    }

    @Override
    public String getFilename() {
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
