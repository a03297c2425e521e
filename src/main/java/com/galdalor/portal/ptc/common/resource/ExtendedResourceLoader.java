package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

/**
 * An extension of the ResourceLoader interface that adds functionality but doesn't change the core contract of ResourceLoader.
 *
 */
public interface ExtendedResourceLoader extends ResourceLoader {

    /**
     * Loads a resource as String.  See {@link #loadResource(String)} for the avaliable formats of location.
     *
     * @param location
     * @return
     * @throws IllegalResourcePathException
     * @throws ResourceNotFoundException
     * @throws ResourceNotReadableException
     */
    public String loadResourceAsString(String location) throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException;

}
