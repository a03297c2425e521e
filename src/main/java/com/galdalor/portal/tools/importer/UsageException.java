package com.galdalor.portal.tools.importer;

/**
 * Exception representing wrong CLI invocation.
 */
public class UsageException extends RuntimeException {

    /**
     * Fixed so serialized instances stay compatible while the class keeps its shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an UsageException
     * 
     * @param pMessage message
     */
    public UsageException(final String pMessage) {
        super(pMessage);
    }

}
