/*
 * Signals that a resource loader rejects the form of a path, such as a null path or one without
 * the expected prefix. The four constructors only pass message and cause up to
 * ResourceLoaderException.
 */
package com.galdalor.portal.ptc.common.resource.exception;

/**
 * The path of the resource is invalid accordingly to the resource loader.
 * 
 */
public class IllegalResourcePathException extends ResourceLoaderException {
	
	private static final long serialVersionUID = 4804049289667869069L;

	// -------------------------------------------------------------------------
	
	public IllegalResourcePathException() {
		super();
	}
	
	public IllegalResourcePathException(String message) {
		super(message);
	}
	
	public IllegalResourcePathException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public IllegalResourcePathException(Throwable cause) {
		super(cause);
	}
	
	// -------------------------------------------------------------------------
	
}
