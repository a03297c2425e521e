/*
 * Computes and compares version labels of the form major.minor, parsing each side of the first dot
 * as an integer. nextVersion raises one part, and compareVersions orders labels by major and then
 * minor number. Non-blank labels must contain a dot.
 */
package com.galdalor.portal.contentservices.util;

import org.apache.commons.lang3.StringUtils;

public final class VersionUtil {
    
    /**
     * A blank version starts at 1.0 for a major step or 0.1 for a minor one; e.g. 2.3 gives 3.0
     * (major) or 2.4 (minor).
     */
    public static String nextVersion(String currentVersion, boolean major) {
        if (StringUtils.isNotBlank(currentVersion)) {
            int dotLocation = currentVersion.indexOf(".");
            // Without a dot, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String majorVersionString = currentVersion.substring(0, dotLocation);
            if (major) {
                int nextMajor = Integer.parseInt(majorVersionString) + 1;
                return nextMajor + ".0";
            } else {
                String minorVersionString = currentVersion.substring(dotLocation + 1);
                int nextMinor = Integer.parseInt(minorVersionString) + 1;
                return majorVersionString + "." + nextMinor;    
            }
            
        }
        
        if (major) { 
            return "1.0";
        }
        
        return "0.1";
    }
    
    public static int compareVersions(String version1, String version2) {
        // E.g. 1.9 against 1.10: the majors tie, then minors 9 < 10 give -1, a numeric rather than
        // lexical order.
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
        String minorVersionString = fullVersion.substring(dotLocation + 1);
        return Integer.parseInt(minorVersionString);
    }
    
    private static int compareInteger(int integer1, int integer2) {
        if (integer1 > integer2) {
            return 1;
        } else if (integer1 < integer2) {
            return -1;
        } else {
            return 0;
        }
    }
    
    private VersionUtil() {
        
    }

}
