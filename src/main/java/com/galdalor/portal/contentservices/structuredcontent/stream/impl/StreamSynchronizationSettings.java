package com.galdalor.portal.contentservices.structuredcontent.stream.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationSettings;

/**
 * Contains settings used for reference synchronization and target object fetching.
 *
 */
public class StreamSynchronizationSettings implements ReferenceSynchronizationSettings {

    private final RepositoryObject sourceObject;
    private final ReferenceSynchronizationMode referenceSynchronizationMode;
    private final boolean autoSynchronized;

    /**
     * Constructs a object for building the synchronization settings.
     *
     * @param sourceObject the objects with relationships to synchronize
     * @param referenceSynchronizationMode the strategy to use for synchronize references when parsing stream
     * @param autoSynchronized whether to rely on source object relationship or not
     *
     */
    public StreamSynchronizationSettings(RepositoryObject sourceObject,
                                         ReferenceSynchronizationMode referenceSynchronizationMode,
                                         boolean autoSynchronized) {
        this.sourceObject = sourceObject;
        this.referenceSynchronizationMode = referenceSynchronizationMode;
        this.autoSynchronized = autoSynchronized;
    }

    /**
     * Null when the stream was decorated or the instance data was given without a source object;
     * there are then no relationships to synchronize.
     */
    @Override
    public RepositoryObject sourceObject() {
        return sourceObject;
    }

    @Override
    public ReferenceSynchronizationMode synchronizationMode() {
        return referenceSynchronizationMode;
    }

    /**
     * When true, the source object's relationships are taken as already matching the stream, so
     * nothing needs to be fetched for them.
     */
    @Override
    public boolean isAutoSynchronized() {
        return autoSynchronized;
    }
}
