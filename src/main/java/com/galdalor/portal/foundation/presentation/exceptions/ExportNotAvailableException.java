package com.galdalor.portal.foundation.presentation.exceptions;

/**
 * Throwed if user tries to export package on a system using external import profiles configuration for imports.
 */
public class ExportNotAvailableException extends Exception {
    /**
     * Constructor.
     */
    public ExportNotAvailableException() {
        // Takes no arguments; the message is fixed.
        super("Cannot export package: this system has an external import profile configured");
    }
}
