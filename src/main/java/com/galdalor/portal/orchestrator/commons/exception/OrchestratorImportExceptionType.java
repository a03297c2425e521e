/*
 * Pairs each kind of import failure with a fixed message text, read through getMessage; two of the
 * kinds belong to the asynchronous import, one for a busy import and one for a configuration that
 * forbids it.
 */
package com.galdalor.portal.orchestrator.commons.exception;

/**
 * The kinds of import errors, each with its message.
 */
public enum OrchestratorImportExceptionType {
    ERROR_ASYNC_IS_BUSY("Another import is in progress, try again when it has finished"),
    ERROR_ASYNC_NOT_ALLOWED("Asynchronous import is not allowed by the configuration"),
    ERROR_IMPORTING_CONTENT("Error importing the content"),
    ERROR_IMPORTING_TO_PORTAL_SERVER("Error importing into the portal server"),
    ERROR_INVALID_ARCHIVE("The archive is not valid"),
    ERROR_UPLOADING("Error uploading the archive");

    /**
     * Set once per constant, when the enum is initialised.
     */
    private final String message;

    OrchestratorImportExceptionType(String pMessage) {
        this.message = pMessage;
    }

    public String getMessage() {
        return message;
    }
}
