/*
 * Reads the package's manifest implementation version once, when the class loads, and exposes it
 * with all whitespace removed, or null when absent.
 */
package com.galdalor.portal.contentservices.util;

@Deprecated
public class BuildMeta {

    public static String VERSION;

    static {
        String implementationVersion = BuildMeta.class.getPackage().getImplementationVersion();
        if (implementationVersion != null) {
            VERSION = implementationVersion.replaceAll("\\s", "");
        } else {
            VERSION = null;
        }
    }

}
