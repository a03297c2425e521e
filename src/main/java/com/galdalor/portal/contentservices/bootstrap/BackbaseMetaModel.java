/*
 * Holds string constants for extra meta model type ids, all with the bb: prefix: rich text,
 * resource bundle, resource bundle request, type bundle and structured content.
 */
package com.galdalor.portal.contentservices.bootstrap;

/**
 * Defines additional Backbase specific meta model to extend
 */
public interface BackbaseMetaModel {

    static final String TYPE_RICHTEXT = "bb:richtext";
    static final String TYPE_RESOURCEBUNDLE = "bb:resourcebundle";
    static final String TYPE_RESOURCEBUNDLEREQUEST = "bb:resourcebundlerequest";
    static final String TYPE_TYPEBUNDLE = "bb:typebundle";
    
    static final String TYPE_STRUCTUREDCONTENT = "bb:structuredcontent";
}
