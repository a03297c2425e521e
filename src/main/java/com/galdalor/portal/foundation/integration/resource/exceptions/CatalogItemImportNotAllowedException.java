/*
 * Checked exception signalling that a catalog item may not be imported; it carries only a message.
 */
package com.galdalor.portal.foundation.integration.resource.exceptions;

public class CatalogItemImportNotAllowedException extends Exception {
    private static final long serialVersionUID = 2151248787944050408L;

    public CatalogItemImportNotAllowedException(String message) {
        super(message);
    }
}
