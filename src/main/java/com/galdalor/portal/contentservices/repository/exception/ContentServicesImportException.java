/*
 * Unchecked exception for import failures; as a ContentServicesRuntimeException it reaches
 * handlers of that base type without a throws clause.
 */
package com.galdalor.portal.contentservices.repository.exception;

public class ContentServicesImportException extends ContentServicesRuntimeException {

	public ContentServicesImportException(String message) {
		super(message);
	}

	public ContentServicesImportException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContentServicesImportException(Throwable cause) {
		super(cause);
	}
}
