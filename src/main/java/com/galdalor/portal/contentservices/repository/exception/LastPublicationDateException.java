/*
 * Checked exception, unlike the runtime ones beside it, so callers must catch or declare it; the
 * empty constructor leaves the message null.
 */
package com.galdalor.portal.contentservices.repository.exception;

public class LastPublicationDateException extends Exception {

	public LastPublicationDateException() {
	}

	public LastPublicationDateException(String message) {
		super(message);
	}

	public LastPublicationDateException(String message, Throwable cause) {
		super(message, cause);
	}

	public LastPublicationDateException(Throwable cause) {
		super(cause);
	}
}
