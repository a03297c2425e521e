package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.CanonicalPath;

import org.springframework.core.io.ByteArrayResource;

/**
 * A resource whose content has been read into memory, with the path, timestamp and file name of
 * the resource it was read from. It also gives back its parts, so that the resource cache can keep
 * a serializable copy of it.
 */
public class InMemoryResource extends ContentServicesResource {

    private final ByteArrayResource byteArrayResource;
    private final String path;
    private final long lastModified;

    public InMemoryResource(CanonicalPath path, ByteArrayResource byteArrayResource, long lastModified, String filename) {
        super(path, byteArrayResource, lastModified, filename);
        // The same objects go to the superclass and to these fields, so both see the same content.
        this.byteArrayResource = byteArrayResource;
        // Only the string form is kept, so getPath returns a String rather than the CanonicalPath
        // given to the constructor.
        this.path = path.getPath();
        this.lastModified = lastModified;
    }

    public byte[] getByteArray() {
        return byteArrayResource.getByteArray();
    }

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }
}
