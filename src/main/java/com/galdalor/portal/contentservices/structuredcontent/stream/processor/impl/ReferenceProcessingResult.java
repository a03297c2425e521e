/*
 * Holds the outcome of handling one parsed reference: the reference as found, the reference that
 * replaces it, and the conversion and synchronization modes in force. The constructor checks all
 * four inputs for null and computes once whether a conversion happened, and no field changes after
 * that.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl;

import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParseResult;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public final class ReferenceProcessingResult<T extends ObjectReference> implements ReferenceParseResult<T>{
    
    private final T originalReference;
    private final ObjectReference convertedReference;
    private final boolean isConverted;
    private final ReferenceSynchronizationMode appliedSynchronizationMode;
    private final ReferenceConversionMode appliedConversionMode;

    public ReferenceProcessingResult ( T originalReference, ObjectReference reference, ReferenceConversionMode conversionMode, ReferenceSynchronizationMode synchronizationMode ) {
        // Checks run in the order original, converted, synchronization mode, conversion mode, so
        // the exception names the first null argument; the converted reference has to be checked
        // before the equals call below can run.
        this.originalReference = validateArgumentNotNull(originalReference, "originalReference");
        this.convertedReference = validateArgumentNotNull(reference, "convertedReference");
        this.appliedSynchronizationMode = validateArgumentNotNull(synchronizationMode, "synchronizationMode");
        this.appliedConversionMode = validateArgumentNotNull(conversionMode, "conversionMode");
        // Relies on ObjectReference.equals: when the original object itself is passed as the
        // converted reference this is false, and it is true only for a replacement that does not
        // equal the original.
        this.isConverted = !convertedReference.equals(originalReference);
    }
    
    
    @Override
    public T getOriginalReference(){
        return this.originalReference;
    }

    @Override
    public ObjectReference getConvertedReference(){
        return this.convertedReference;
    }

    @Override
    public ReferenceSynchronizationMode appliedSynchronizationMode(){
        return this.appliedSynchronizationMode;
    }
        
    @Override
    public ReferenceConversionMode appliedConversionMode(){
        return this.appliedConversionMode;
    }

    @Override
    public boolean isConverted(){
        return this.isConverted;
    }

    /**
     * The message carries the argument name, so a null converted reference reports
     * "convertedReference" even though the parameter is called reference.
     */
    private <U> U validateArgumentNotNull ( U argument, String argumentName ) {
        if (argument == null) {
            throw new CmisInvalidArgumentException("Reference conversion info requires argument " + argumentName);
        }
        return argument;
    }
}
