/*
 * Holds property name strings in the bb: namespace; interface fields are implicitly public static
 * final, so any class can reach them by name or by implementing the interface.
 */
package com.galdalor.portal.contentservices.commons;

/**
 * Content services properties.
 */
public interface CsPropertyIds {

    // Property names
    static final String BB_TITLE = "bb:title";
    static final String BB_LOCKTOKEN = "bb:lockToken";
    static final String BB_PUBLISH_STATE = "bb:publishState";
    static final String BB_ALT_TEXT = "bb:altText";
    static final String BB_SOURCE_REPOSITORY_ID = "bb:sourceRepositoryId";
    static final String BB_TARGET_REPOSITORY_ID = "bb:targetRepositoryId";
    static final String BB_REPOSITORY_ID_PROPERTY = "bb:repositoryId";

}
