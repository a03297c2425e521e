package com.galdalor.portal.ptc.common.resource.exception;

/**
 * Loading the resource from the given path is not allowed.
 */
public class ResourceAccessDeniedException extends ResourceLoaderException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, so no cause can be attached to this failure.
     */
    public ResourceAccessDeniedException(String message) {
        super(message);
    }
}
