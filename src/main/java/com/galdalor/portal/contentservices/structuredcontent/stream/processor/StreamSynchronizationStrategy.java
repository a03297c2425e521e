/*
 * Declares a synchronization lifecycle for stream references. A start hook receives the settings
 * and a writable report, a per-URI step turns each reference URI into a typed reference, and a
 * finalize hook receives the report again. Separate setters supply stream settings and a reference
 * factory.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor;

import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReferenceFactory;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceType;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationSettings;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.impl.WritableReferenceSynchronizationReport;
import com.galdalor.portal.contentservices.structuredcontent.stream.impl.StreamSynchronizationSettings;

public interface StreamSynchronizationStrategy extends RepositoryContextAware<RepositoryHelperContext> {

    void beforeSynchronizationStarts(ReferenceSynchronizationSettings synchronizationSettings,
                                     WritableReferenceSynchronizationReport synchronizationReport);

    <T extends ObjectReference> T synchronizeReference(String uri,ReferenceType referenceFlag);

    void finalizeSynchronization(WritableReferenceSynchronizationReport synchronizationReport);

    /**
     * Takes stream-specific settings, distinct from the generic settings passed to the start hook.
     */
    void setSynchronizationSettings(StreamSynchronizationSettings synchronizationStrategy);

    void setReferenceFactory(ObjectReferenceFactory factory);
}
