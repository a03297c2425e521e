package com.galdalor.portal.foundation.presentation.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;

/**
 * Thrown when the source of a template can't be found; answered with 404.
 */
public class TemplateNotFoundException extends FoundationException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public TemplateNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
