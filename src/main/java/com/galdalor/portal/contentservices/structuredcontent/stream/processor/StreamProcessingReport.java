/*
 * Exposes the outcome of running a processing strategy over one content stream. It joins the
 * parser and synchronization report contracts with accessors that relate each found reference to
 * its source object, its synchronization state and any converted counterpart.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParserReport;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationReport;

import java.util.List;
import java.util.Map;

/**
 * This report captures the outcome of processing a content stream using a processor strategy.
 */
public interface StreamProcessingReport extends ReferenceParserReport,ReferenceSynchronizationReport {

    RepositoryObject sourceObject();

    List<ObjectReference> allReferences();

    /**
     * Narrows all references to those whose synchronization state matches the given value.
     */
    List<ObjectReference> referencesWithSynchronizationState(ReferenceSynchronizable.SynchronizationState synchronizationState);

    /**
     * Pairs references with their converted counterparts; read alongside the conversion mode
     * reported below.
     */
    Map<ObjectReference, ObjectReference> convertedReferences();

    ReferenceConversionMode conversionModeUsed();
}
