/*
 * Unchecked error raised by the static resource transformers when a file cannot be read, written
 * or parsed, or when a referenced resource is missing.
 */
package com.galdalor.portal.foundation.integration.resource.transformers;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

/**
 * Static Resource Transformation exceptions
 */
public class ResourceTransformationException extends FoundationRuntimeException {

    private static final long serialVersionUID = -8489967712296636265L;

    public ResourceTransformationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying IOException or JsonValidationException as the cause.
     */
    public ResourceTransformationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
