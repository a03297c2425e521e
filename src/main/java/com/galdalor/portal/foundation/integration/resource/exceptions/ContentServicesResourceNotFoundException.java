/*
 * Checked exception for a content-service resource that cannot be found.
 */
package com.galdalor.portal.foundation.integration.resource.exceptions;

public class ContentServicesResourceNotFoundException extends Exception {

    public ContentServicesResourceNotFoundException(String message) {
        super(message);
    }
}
