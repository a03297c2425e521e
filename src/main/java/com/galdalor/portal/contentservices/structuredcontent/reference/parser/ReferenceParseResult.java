/*
 * Exposes the outcome of processing one reference: the original, its converted form, and the
 * conversion and synchronization modes applied.
 */
package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;

/**
 * Generic reference parse result.
 *
 * @param <T>   Implementation type.
 */
public interface ReferenceParseResult<T extends ObjectReference> {

    T getOriginalReference();

    /**
     * Returned as the base reference type rather than T, so conversion may change the reference's
     * type.
     */
    ObjectReference getConvertedReference();

    ReferenceSynchronizationMode appliedSynchronizationMode();

    ReferenceConversionMode appliedConversionMode();

    boolean isConverted();
}
