/*
 * Reads the host name and some system properties once, at class initialisation, into public static
 * fields.
 */
package com.galdalor.portal.foundation.commons.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class LocalSystem {
    public static String NEWLINE = System.getProperty("line.separator");
    public static String HOSTNAME;

    @Deprecated
    public static String PORTALSERVER_LANGUAGE;

    @Deprecated
    public static String PTC_URL;

    @Deprecated
    public static String LOG_FOLDER;

    static {
        try {
            HOSTNAME = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A failed lookup stores a fixed message, so HOSTNAME is not left null.
            HOSTNAME = "Could not be retrieved";
        }

        // These are read only once; an unset property gives null, and later changes are not picked
        // up.
        PORTALSERVER_LANGUAGE = System.getProperty("portalserver.language");
        PTC_URL = System.getProperty("PORTALSERVER_PROXY_URL");
        LOG_FOLDER = System.getProperty("PORTALSERVER_LOG_FOLDER");
    }

    private LocalSystem() {
    }
}
