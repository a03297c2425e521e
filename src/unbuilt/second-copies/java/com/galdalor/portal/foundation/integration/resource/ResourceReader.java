package com.galdalor.portal.foundation.integration.resource;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Abstraction for static resource retrieval.
 */
public interface ResourceReader {

    /**
     * Reads the resource as a String.
     *
     * @param path the path of the resource
     * @return the content as a String
     * @throws IOException if there is an error for the String content
     */
    String readAsString(CanonicalPath path) throws IOException;

    /**
     * Checks if the resource exists.
     *
     * @param path the path of the resource
     * @return true if the resource exists
     */
    boolean exists(CanonicalPath path);

    /**
     * Retrieves the requested resource.
     *
     * @param path to the requested resource
     * @return the resource if found
     */
    Resource resolve(CanonicalPath path);


    /**
     * Copies a file or folder to the target location.
     * @param source the source to copy
     * @param target the target to copy to
     * @throws IOException if the copy fails
     */
    void copy(String source, File target) throws IOException;

    /**
     * Returns the root of the static resources for the given path and base url.
     *
     * @param path the resource path
     * @param baseUrl the base url
     * @return the static resources root
     */
    String getStaticResourcesRoot(String path, String baseUrl);

}
