package com.galdalor.portal.foundation.presentation.util;

/**
 * Build information of the running portal server.
 */
public final class BuildConfigUtils {

    private BuildConfigUtils() {
    }

    /**
     * Returns the version from the Implementation-Version of the manifest, or null when the classes are not loaded
     * from a packaged archive.
     *
     * @return the build version
     */
    public static String getBuildVersion() {
        String version = BuildConfigUtils.class.getPackage().getImplementationVersion();
        // All whitespace is removed, e.g. " 5.6 .2" becomes "5.6.2".
        return version == null ? null : version.replaceAll("\\s", "");
    }
}
