package com.galdalor.portal.orchestrator.commons.exception;

/**
 * Thrown when the portal server has no content repository for a portal.
 */
public class RepositoryMappingNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through callers without a throws clause.
     */
    public RepositoryMappingNotFoundException(String message) {
        super(message);
    }
}
