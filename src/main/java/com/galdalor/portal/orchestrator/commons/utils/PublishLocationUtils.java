package com.galdalor.portal.orchestrator.commons.utils;

import java.io.File;

/**
 * Builds the folders of publishing under the file store: incoming work package files wait in
 * {@code inbound/queue} and are extracted into {@code inbound/bundles/<work package>/<request>};
 * bundles exported for a portal lie in {@code outbound/bundles/<portal>/<work package>/<request>}
 * and are zipped into {@code outbound/queue/<portal>}.
 */
public final class PublishLocationUtils {

    private static final String INBOUND = "inbound";
    private static final String OUTBOUND = "outbound";
    private static final String QUEUE = "queue";
    private static final String BUNDLES = "bundles";

    private PublishLocationUtils() {
    }

    public static String inboundQueue(final String pFileStore) {
        return path(pFileStore, INBOUND, QUEUE);
    }

    /**
     * With no sub-folders the bundles root itself is returned, and each name adds one level. For
     * example, (s, wp, req) gives s/inbound/bundles/wp/req.
     */
    public static String inboundBundles(final String pFileStore, final String... pSubFolders) {
        return path(path(pFileStore, INBOUND, BUNDLES), pSubFolders);
    }

    public static String outboundQueue(final String pFileStore, final String pPortalName) {
        return path(pFileStore, OUTBOUND, QUEUE, pPortalName);
    }

    public static String outboundBundles(final String pFileStore, final String pPortalName,
            final String... pSubFolders) {
        return path(path(pFileStore, OUTBOUND, BUNDLES, pPortalName), pSubFolders);
    }

    private static String path(final String pBase, final String... pFolders) {
        // Names are joined as given, so one holding a separator adds several levels; a null name
        // throws NullPointerException.
        File file = new File(pBase);
        for (String folder : pFolders) {
            file = new File(file, folder);
        }
        return file.getPath();
    }
}
