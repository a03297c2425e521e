/*
 * Unchecked exception that always has the fixed message 'Resource unavailable' and never a cause.
 */
package com.galdalor.portal.foundation.integration.resource.exception;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

public class ProtectedResourceException extends FoundationRuntimeException {

    public ProtectedResourceException() {
        super("Resource unavailable");
    }
}
