/*
 * Computes and compares "major.minor" version labels. Both parts are parsed as integers around the
 * first dot, so comparison is numeric rather than textual.
 */
package com.galdalor.portal.contentservices.util;

import org.apache.commons.lang3.StringUtils;

public final class VersionUtil {

    private VersionUtil() {

    }

    /**
     * Example: "1.3" gives "2.0" for a major step and "1.4" for a minor one; the minor part
     * restarts at 0 on a major step.
     */
    public static String nextVersion(String currentVersion, boolean major) {
        if (StringUtils.isNotBlank(currentVersion)) {
            int dotLocation = currentVersion.indexOf(".");
            String majorVersionString = currentVersion.substring(0, dotLocation);
            if (major) {
                int nextMajor = Integer.parseInt(majorVersionString) + 1;
                return nextMajor + ".0";
            }

            String minorVersionString = currentVersion.substring(dotLocation + 1);
            int nextMinor = Integer.parseInt(minorVersionString) + 1;
            return majorVersionString + "." + nextMinor;
        }
        //No current version: first version is 1.0 for a major and 0.1 for a minor update
        return major ? "1.0" : "0.1";
    }

    public static int compareVersions(String version1, String version2) {
        // Example: "1.10" against "1.9" has equal majors, then minor 10 beats 9, giving a positive
        // result even though "1.10" sorts before "1.9" as text.
        int majorComparison = compareInteger(majorVersion(version1), majorVersion(version2));
        if (majorComparison == 0) {
            return compareInteger(minorVersion(version1), minorVersion(version2));
        }
        return majorComparison;
    }

    private static int majorVersion(String fullVersion) {
        int dotLocation = fullVersion.indexOf(".");
        String majorVersionString = fullVersion.substring(0, dotLocation);
        return Integer.parseInt(majorVersionString);
    }

    private static int minorVersion(String fullVersion) {
        int dotLocation = fullVersion.indexOf(".");
        // Everything after the first dot is taken as the minor part, so a label like "1.2.3"
        // throws NumberFormatException.
        String minorVersionString = fullVersion.substring(dotLocation + 1);
        return Integer.parseInt(minorVersionString);
    }

    private static int compareInteger(int integer1, int integer2) {
        return Integer.compare(integer1, integer2);
    }
}
