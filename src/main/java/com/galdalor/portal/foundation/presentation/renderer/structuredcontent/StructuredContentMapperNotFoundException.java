package com.galdalor.portal.foundation.presentation.renderer.structuredcontent;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

/**
 * Exception that should be thrown if no StructuredContentMapper is able to parse specific StructuredContent.
 */
public class StructuredContentMapperNotFoundException extends FoundationRuntimeException {

    /**
     * Exception constructor.
     *
     * @param message - exception message.
     */
    public StructuredContentMapperNotFoundException(String message) {
        // Unchecked, since it extends FoundationRuntimeException, so callers need not declare it;
        // the message is the only detail carried.
        super(message);
    }
}
