package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.InputStream;

/**
 * Handles loading resources specified through various types of URIs.
 *
 *
 */
public interface ResourceLoader {
    /**
     *
     *
     * @param path the address of the resource
     * @return true if this resource loader is able to load the resource containing at the given address.
     */
    public boolean canLoadResourceFrom(String path);


    /**
     * @param path
     * @return an InputStream for the resource at the given address
     * @throws java.lang.RuntimeException (do not initiate) if path is null
     * @throws IllegalResourcePathException if the value of path can't be used to load a resource.
     * @throws ResourceNotFoundException if the resource at the given address can't be found
     * @throws ResourceNotReadableException if the resource at the given address can't be read.
     */
    public InputStream loadResource(String path) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException;
}
