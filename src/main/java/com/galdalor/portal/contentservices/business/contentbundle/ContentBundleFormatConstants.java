package com.galdalor.portal.contentservices.business.contentbundle;

/**
 * Constants necessary to read and write valid portal content bundles.
 */
public class ContentBundleFormatConstants {
    /**
     * The bundle format version written to FORMAT_FILE_NAME inside the bundle.
     */
    public static final String BUNDLE_FORMAT = "5.6";
    public static final String FORMAT_FILE_NAME = "format.txt";
    /**
     * Despite its name, this is the archive extension for the bundle itself.
     */
    public static final String FORMAT_FILE_EXTENSION = ".zip";
    public static final String CONTENT_ITEM_STREAM_FILE_EXTENSION = ".bin";

    private ContentBundleFormatConstants() {
        // constants only
    }
}
