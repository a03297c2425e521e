/*
 * Bundles runtime errors collected while processing a structured content stream into one CMIS
 * runtime exception, so a caller can catch one exception and read the individual errors through
 * getProcessingErrors.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class StructuredContentStreamProcessingException extends CmisRuntimeException{

    private static final long serialVersionUID = 1L;
    private final ImmutableList<? extends RuntimeException> processingErrors;

    
    public StructuredContentStreamProcessingException( List<? extends RuntimeException> processingErrors ) {
        // Null becomes an empty list, otherwise the errors are copied, so later changes to the
        // caller's list are not seen here; Guava's copyOf rejects null elements with a
        // NullPointerException.
        this.processingErrors = processingErrors == null ? ImmutableList.<RuntimeException> of() : ImmutableList.<RuntimeException> copyOf(processingErrors);
    }
    
    public List<? extends RuntimeException> getProcessingErrors(){
        return this.processingErrors;
    }
}
