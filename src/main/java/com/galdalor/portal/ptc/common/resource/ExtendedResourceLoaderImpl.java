/*
 * Adds string loading on top of any ResourceLoader: the two ResourceLoader methods pass straight
 * through, and loadResourceAsString reads the delegate's stream fully.
 */
package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A default implementation of ExtendedResourceLoader that delegates to a normal ResourceLoader.
 *
 *
 */
public class ExtendedResourceLoaderImpl implements ExtendedResourceLoader {
    private ResourceLoader resourceLoader;

    public ExtendedResourceLoaderImpl(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public boolean canLoadResourceFrom(String path) {
        return resourceLoader.canLoadResourceFrom(path);
    }

    public InputStream loadResource(String path) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException {
        return resourceLoader.loadResource(path);
    }

    /**
     * Failures from loadResource propagate before any stream exists; once a stream is open it is
     * read with IOUtils.toString, which uses the platform default charset, an IOException is
     * rethrown as ResourceNotReadableException carrying the location, and the stream is closed in
     * every case with close errors swallowed.
     */
    public String loadResourceAsString(String location) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException {
        InputStream input = loadResource(location);
        try {
            return IOUtils.toString(input);
        } catch (IOException e) {
            ResourceNotReadableException exception = new ResourceNotReadableException(e);
            exception.setResourcePath(location);
            throw exception;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
