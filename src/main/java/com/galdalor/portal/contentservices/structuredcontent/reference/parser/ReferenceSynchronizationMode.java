package com.galdalor.portal.contentservices.structuredcontent.reference.parser;

/**
 * Reference synchronization modes.
 */
public enum ReferenceSynchronizationMode {
    /**
     * No synchronization is performed ({@link ReferenceSynchronizationMode#NONE}).
     */
    NONE,
    
    /**
     * Only fetch is performed  ({@link ReferenceSynchronizationMode#FETCH}).
     */
    FETCH,
    
    /**
     * Streaming synchronization is performed  ({@link ReferenceSynchronizationMode#STREAM}).
     */
    STREAM,
    
    /**
     * Full synchronization is performed  ({@link ReferenceSynchronizationMode#FULL}).
     */
    FULL;
}
