/*
 * An import exception that may hold the ImportValidatorResponse behind it, so handlers can report
 * the missing resource paths along with the message.
 */
package com.galdalor.portal.foundation.business.importer.validate;

import com.galdalor.portal.foundation.business.exceptions.ImportException;

public class ImportValidatorException extends ImportException {

    private ImportValidatorResponse importValidatorResponse;

    /**
     * Delegates to the message-only constructor, then attaches the response; the cause constructor
     * leaves it null.
     */
    public ImportValidatorException(final String message, final ImportValidatorResponse importValidatorResponse) {
        this(message);
        this.importValidatorResponse = importValidatorResponse;
    }

    public ImportValidatorException(final String message) {
        super(message);
    }

    public ImportValidatorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ImportValidatorResponse getImportValidatorResponse() {
        return importValidatorResponse;
    }

    public void setImportValidatorResponse(ImportValidatorResponse importValidatorResponse) {
        this.importValidatorResponse = importValidatorResponse;
    }
}
