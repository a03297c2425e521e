/*
 * A resource-loader failure for an absent resource; it inherits the resource path that the base
 * class adds to the message once it is set.
 */
package com.galdalor.portal.ptc.common.resource.exception;

/**
 * The resource doesn't exist at the given path.
 */
public class ResourceNotFoundException extends ResourceLoaderException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException() {
        super();
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(Throwable cause) {
        super(cause);
    }
}
