/*
 * Unchecked base type that the import, data-store and repository-not-found exceptions extend; each
 * constructor passes its arguments straight to RuntimeException.
 */
package com.galdalor.portal.contentservices.repository.exception;

public class ContentServicesRuntimeException extends RuntimeException {

	public ContentServicesRuntimeException(String message) {
		super(message);
	}

	public ContentServicesRuntimeException(Throwable cause) {
		super(cause);
	}

	public ContentServicesRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
