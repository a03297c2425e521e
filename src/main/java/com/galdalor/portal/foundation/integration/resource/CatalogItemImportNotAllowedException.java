/*
 * Checked exception that callers must catch or declare; the two constructors without a message use
 * the text 'no message', so getMessage never returns null from them.
 */
package com.galdalor.portal.foundation.integration.resource;

public class CatalogItemImportNotAllowedException extends Exception {

    private static final long serialVersionUID = 2151248787944050408L;

    public CatalogItemImportNotAllowedException(String message) {
        super(message);
    }

    public CatalogItemImportNotAllowedException() {
        super("no message");
    }

    public CatalogItemImportNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CatalogItemImportNotAllowedException(Throwable cause) {
        super("no message", cause);
    }

}
