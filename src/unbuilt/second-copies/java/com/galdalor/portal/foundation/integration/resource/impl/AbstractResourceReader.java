/*
 * Base ResourceReader that builds resolve and exists on one subclass hook, readResource, which
 * must return a non-null Resource.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import org.springframework.core.io.Resource;

public abstract class AbstractResourceReader implements ResourceReader {

    @Override
    public Resource resolve(CanonicalPath path) {
        // A Resource that reports it does not exist becomes null, so callers of resolve test for
        // null instead of calling exists.
        Resource resource = readResource(path);
        if (resource.exists()) {
            return resource;
        }
        return null;
    }

    @Override
    public boolean exists(CanonicalPath path) {
        return readResource(path).exists();
    }

    /**
     * Read the resource.
     *
     * @param path canonical path to the resources.
     * @return resource object.
     */
    protected abstract Resource readResource(CanonicalPath path);
}
