/*
 * Pairs each kind of export failure with a fixed message text, read through getMessage; the
 * constants hold no other state, so a failure can be told apart by its constant or by its text.
 */
package com.galdalor.portal.orchestrator.commons.exception;

/**
 * The kinds of export errors, each with its message.
 */
public enum OrchestratorExportExceptionType {
    ERROR_ACCESSING_ARCHIVE("Error accessing the export archive"),
    ERROR_CREATING_EXPORT_ARCHIVE("Error creating the export archive"),
    ERROR_CREATING_PORTAL_SERVER_BUNDLE("Error creating the portal server bundle"),
    ERROR_EXPORTING_CONTENT("Error exporting the content"),
    ERROR_EXPORTING_FROM_PORTAL_SERVER("Error exporting from the portal server"),
    EXPORT_TOO_BIG("The export holds more items than allowed"),
    FILE_NOT_FOUND("The export archive was not found");

    /**
     * Set once by the constructor, so each constant gives the same text on every use.
     */
    private final String message;

    OrchestratorExportExceptionType(String pMessage) {
        this.message = pMessage;
    }

    public String getMessage() {
        return message;
    }
}
