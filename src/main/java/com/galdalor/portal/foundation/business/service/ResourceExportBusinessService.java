package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;

import java.io.IOException;

/**
 * Special type for jar format resources access.
 */

public interface ResourceExportBusinessService {
    
    /**
     * Reads an existing resource and transforms it into a byte array.
     * 
     * @param resourceName
     *            the name of the resource to read
     * @return the byte[] representing the resource
     * @throws ItemNotFoundException
     *             if resource doesn't exist
     * @throws IOException 
     */
    byte[] exportResourceFile(String resourceName) throws ItemNotFoundException, IOException;
    
}
