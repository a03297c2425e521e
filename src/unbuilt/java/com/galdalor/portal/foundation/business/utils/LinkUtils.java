package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.util.WebUtils;

/**
 * Utility class to help certain functionalities into Link entity.
 */
public final class LinkUtils {

    private static final String PORTAL_S_TOKEN = "portals";

    /**
     * Public and mutable, so callers can change its entries; the check in endsWith also skips the
     * array entirely when it has fewer than two entries.
     */
    public static final String[] RESOURCES = {
            ".css", ".js", ".jpg", ".png", ".jsp"
    };

    /**
     * The reserved segments checked against a requested URL; adding an entry here changes which
     * URLs the keyword check treats differently.
     */
    private static final Set<String> EXCLUSION_PATTERNS =
            new HashSet<String>(Arrays.asList(
                    ".xml",
                    PORTAL_S_TOKEN,
                    "pages",
                    "containers",
                    "widgets",
                    "links",
                    "portalserver",
                    "masterpages",
                    "login",
                    "logout",
                    "error",
                    "static",
                    "import",
                    "orchestrator",
                    "content",
                    "publishing",
                    "users",
                    "catalog",
                    "proxy",
                    "configuration",
                    "templates",
                    "groups",
                    "auditevents",
                    "auditmeta",
                    "versions",
                    "contentversions",
                    "ps_statistics",
                    "caches",
                    "export",
                    "contenttemplates",
                    "structuredcontent",
                    "typedefs",
                    "features",
                    "tags",
                    "bb-public-api",
                    "bb-admin-api"
            ));

    private LinkUtils() {
    }


    /**
     * Checks if a given requestedUrl is a valid friendly Url.
     * <p/>
     * First checks if the url ends with ".xml",
     * if not checks if the url ends with any of {@link #RESOURCES}
     * <p/>
     * If Not then checks the url against the pre-defined keywords in {@code EXCLUSION_PATTERNS}.
     *
     * @param requestedUrl the url to be checked
     * @return the result of the keyword check, or false if the url ends with ".xml" or a resource extension.
     */
    public static boolean isValidFriendlyUrl(String requestedUrl) {
        // The file name is the last path segment, so "/a/b/style.css" yields "style.css" and only
        // that part is tested for extensions.
        String fileName = WebUtils.extractFullFilenameFromUrlPath(requestedUrl);
        boolean validFriendlyUrl;
        if (fileName.endsWith(".xml")) {
            validFriendlyUrl = false;
        } else if (endsWith(RESOURCES, fileName)) {
            validFriendlyUrl = false;
        } else {
            // Only reached for URLs that do not end in ".xml" or a resource extension; the result
            // depends solely on the keyword check against the exclusion set.
            validFriendlyUrl = FoundationUrlUtils.checkUrlStartsWithExcludedKeywords(EXCLUSION_PATTERNS,
                    requestedUrl);
        }

        return validFriendlyUrl;
    }

    /**
     * Check if a given sectionName is a valid Pretty URL section name. Going to just check the prettyUrl does not end
     * with ".xml" or any of {@link #RESOURCES}.
     *
     * @param sectionName the sectionName to check.
     * @return true if sectionName is a valid Pretty URL else false.
     */
    public static boolean isValidSectionName(String sectionName) {
        // Same extension rules as isValidFriendlyUrl but without the keyword check, so a reserved
        // segment name is still a valid section name.
        String fileName = WebUtils.extractFullFilenameFromUrlPath(sectionName);
        return !fileName.endsWith(".xml") && !endsWith(RESOURCES, fileName);
    }

    /**
     * Checks if an array of Objects contains a certain Object which is defined as the end token. Will return true once
     * it finds a match.
     *
     * @param array          the array of objects to check
     * @param objectToBeFound the object defined as the end token
     * @return true if an object inside the array is an end token else false.
     */
    private static boolean endsWith(String[] array, String objectToBeFound) {

        boolean isEndWithObj = false;

        // An array of one entry is treated like an empty one, so it never matches; with the five
        // current entries every extension is tested.
        if (array != null && array.length > 1) {
            for (String object : array) {
                // A plain suffix test: "app.js" and "x.jsp" both match, and since ".jsp" also ends
                // ".js"-free text is not involved, order only affects which entry matches first.
                if (objectToBeFound.endsWith(object)) {
                    isEndWithObj = true;
                    break;
                }
            }
        }

        return isEndWithObj;
    }
}
