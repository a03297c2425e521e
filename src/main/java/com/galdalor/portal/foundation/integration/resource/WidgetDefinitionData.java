/*
 * Stores an index path and its own copy of the HTML bytes. The constructor and the getter both
 * copy the array, so changes to the caller's array or to a returned array never reach the stored
 * bytes.
 */
package com.galdalor.portal.foundation.integration.resource;

/**
 * Holder of widget definition file data
 */
public class WidgetDefinitionData {

    String indexPath;
    byte[] indexHtmlBytes;

    public WidgetDefinitionData(String indexPath, byte[] htmlData) {
        this.indexPath = indexPath;

        // A null htmlData throws NullPointerException here.
        indexHtmlBytes = new byte[htmlData.length];
        System.arraycopy(htmlData, 0, indexHtmlBytes, 0, htmlData.length);

    }

    public String getIndexPath() {
        return indexPath;
    }

    public byte[] getIndexHtmlBytes() {
        final byte[] result = new byte[indexHtmlBytes.length];
        System.arraycopy(indexHtmlBytes, 0, result, 0, indexHtmlBytes.length);
        return result;
    }
}
