/*
 * Opens local files for paths that start with the file: prefix, stripping the prefix and running
 * the rest through the PathUtils checks before opening it with FileInputStream.
 */
package com.galdalor.portal.ptc.common.resource.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Loads file resources from an absolute or relative path.
 * 
 */
public class FileResourceLoader implements ResourceLoader
{
    public  static final String PREFIX = "file:";

    @Override
    public boolean canLoadResourceFrom( String path )
    {
        // Null and empty paths give false; loadResource itself has no null check and needs a
        // non-null path.
        return !StringUtils.isEmpty( path ) && path.startsWith( PREFIX );
    }

    // It can load from absolute paths and relative paths.
    @Override
    public InputStream loadResource(String path)
			throws IllegalResourcePathException, ResourceNotFoundException,
			ResourceNotReadableException {

		// A path without the prefix is used unchanged, while "file:data/a.txt" becomes
		// "data/a.txt", which FileInputStream resolves against the working directory.
		if (path.startsWith(PREFIX)) {
			path = path.substring(PREFIX.length());
		} 
		
		// check for path traversal
		try {
			PathUtils.cleanPath(path);
		} catch (DataException e) {
			throw new ResourceNotFoundException("Path traversal possibility detected");
		}
		
		try {
			PathUtils.checkPathTraversal(path, "","");
			return new FileInputStream(path);
		} catch (IOException e) {
			// A missing or unopenable file becomes ResourceNotFoundException, and the recorded
			// resource path is the one with the prefix already removed.
			ResourceNotFoundException exception = new ResourceNotFoundException(e);
			exception.setResourcePath(path);
			throw exception;
		}
	}

}
