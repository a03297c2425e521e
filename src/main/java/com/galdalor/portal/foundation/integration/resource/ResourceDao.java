package com.galdalor.portal.foundation.integration.resource;

import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Loads resources by URL and reads their content as text or bytes.
 */
public interface ResourceDao {
    /**
     * Loads the {@link Resource} from the passed resolved URL
     *
     * @param resolvedUrl the URL
     * @return the resource
     */
    Resource loadResource(String resolvedUrl);

    /**
     * Reads the content of a {@link Resource} as String.
     *
     * @param resource the resource
     * @return the content of the resource as String
     * @throws java.io.IOException if content cannot be read
     */
    String fetchResourceAsString(Resource resource) throws IOException;

    /**
     * Reads the content of a {@link Resource} using the specified encoding method.
     *
     * @param resource the resource
     * @param encoding the encoding method.
     * @return the content of a {@link Resource} as String.
     * @throws java.io.IOException if content cannot be read
     */
    String fetchResourceAsString(Resource resource, String encoding) throws IOException;

    /**
     * Reads the content of a {@link Resource} as byte[].
     *
     * @param resource the resource
     * @return the content of a {@link Resource} as byte[].
     * @throws java.io.IOException if content cannot be read
     */
    byte[] fetchResourceAsByteArray(Resource resource) throws IOException;
}
