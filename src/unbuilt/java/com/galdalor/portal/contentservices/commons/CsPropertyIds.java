/*
 * Holds property id strings that share the bb: prefix; as interface fields they are implicitly
 * public, static and final.
 */
package com.galdalor.portal.contentservices.commons;

public interface CsPropertyIds {

    String BB_TITLE = "bb:title";
    String BB_LOCALE = "bb:locale";
    String BB_LOCKTOKEN = "bb:lockToken";
    String BB_PUBLISH_STATE = "bb:publishState";
    String BB_ALT_TEXT = "bb:altText";
    String BB_SOURCE_REPOSITORY_ID = "bb:sourceRepositoryId";
    String BB_TARGET_REPOSITORY_ID = "bb:targetRepositoryId";
}
