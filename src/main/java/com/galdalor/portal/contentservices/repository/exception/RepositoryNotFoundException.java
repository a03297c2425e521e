/*
 * Unchecked error raised when a repository id has no match.
 */
package com.galdalor.portal.contentservices.repository.exception;

public class RepositoryNotFoundException extends ContentServicesRuntimeException {

	public RepositoryNotFoundException(String repositoryId) {
		super("Could not find repository with id: " + repositoryId);
	}

	public RepositoryNotFoundException(String repositoryId, final Throwable cause) {
		// Unlike the one-argument form, the id becomes the bare message, without the "Could not
		// find" prefix.
		super(repositoryId, cause);
	}
	
	
	
}
