/*
 * Signals that a resource was located but could not be opened or read, for example an IOException
 * from opening a classpath URL or from an HTTP request. The constructors only forward message and
 * cause.
 */
package com.galdalor.portal.ptc.common.resource.exception;

/**
 * The resource exists, but it can't be read or opened.
 * 
 */
public class ResourceNotReadableException extends ResourceLoaderException {
	
	private static final long serialVersionUID = -8171550119033323237L;

	// -------------------------------------------------------------------------
	
	public ResourceNotReadableException() {
		super();
	}
	
	public ResourceNotReadableException(String message) {
		super(message);
	}
	
	public ResourceNotReadableException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ResourceNotReadableException(Throwable cause) {
		super(cause);
	}
	
	// -------------------------------------------------------------------------
	
}
