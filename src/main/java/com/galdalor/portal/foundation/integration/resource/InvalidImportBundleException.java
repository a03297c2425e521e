/*
 * Checked exception with an optional cause; the two constructors without a message use 'no
 * message', so the exception always carries some text.
 */
package com.galdalor.portal.foundation.integration.resource;

public class InvalidImportBundleException extends Exception {

    private static final long serialVersionUID = -5564124515553857792L;

    public InvalidImportBundleException(String message) {
        super(message);
    }

    public InvalidImportBundleException() {
        super("no message");
    }

    public InvalidImportBundleException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidImportBundleException(Throwable cause) {
        super("no message", cause);
    }
}
