package com.galdalor.portal.orchestrator.integration.persistence.impl;

/**
 * Utility class to build a location of the content meta data, from the base
 * zip location.
 */
public final class ZipLocationUtils {

    /**
     * A forward slash is used no matter the platform, as zip entry names require.
     */
    private static final String ZIP_SEPARATOR = "/";
    private static final String DOCUMENT_META_DATA_FILE = "document.xml";
    private static final String STREAM_FILE = "stream.data";
    private static final String STREAM_META_DATA_FILE = "stream_metadata.xml";

    private ZipLocationUtils() {
    }

    /**
     * Builds a file location for the content meta data zip.
     *
     * @param baseLocation base directory
     * @return file location
     */
    public static String contentZipMetaDataLocation( final String baseLocation ) {
        // For example, "pkg/item" becomes "pkg/item/document.xml". A trailing slash on the base
        // gives a double slash.
        return baseLocation + ZIP_SEPARATOR + DOCUMENT_META_DATA_FILE;
    }

    /**
     * Builds a file location for the content stream meta data zip.
     * 
     * @param baseLocation base directory
     * @return file location
     */
    public static String contentZipStreamMetaDataLocation( final String baseLocation ) {
        // For example, "pkg/item" becomes "pkg/item/stream_metadata.xml".
        return baseLocation + ZIP_SEPARATOR + STREAM_META_DATA_FILE;
    }

    /**
     * Builds a file location for the content stream data zip.
     *
     * @param baseLocation base directory
     * @return file location
     */
    public static String contentZipStreamDataLocation( final String baseLocation ) {
        // For example, "pkg/item" becomes "pkg/item/stream.data".
        return baseLocation + ZIP_SEPARATOR + STREAM_FILE;
    }

}
