package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.util.WebUtils;

/**
 * Helper class for link related retrieval operations.
 */
public final class LinkUtils {

    private static final String PORTAL_S_TOKEN = "portals";

    /** Static resource file extensions. **/
    public static final String[] RESOURCES = {".css", ".js", ".jpg", ".png", ".jsp"};

    /**
     * Terms which should be ignored (not treated as a friendly Url).
     */
    private static final Set<String> EXCLUSION_PATTERNS = new HashSet<String>(Arrays.<String>asList(
            ".xml",
            PORTAL_S_TOKEN,
            "pages",
            "containers",
            "widgets",
            "links",
            "portalserver",
            "masterpages",
            "pagemanagement",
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
            "health",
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

    /**
     * Private constructor for utility class.
     */
    private LinkUtils() {
    }

    /**
     * Checks if the requestUri is a friendly url: its file name must not end with '.xml' or a static resource
     * extension, and the excluded keywords are checked against the url.
     *
     * @param requestUri the url to use
     *
     * @return boolean - whether the url is a friendly url
     */
    public static boolean isValidFriendlyUrl(final String requestUri) {
        boolean validFriendlyUrl;
        final String fileName = WebUtils.extractFullFilenameFromUrlPath(requestUri);
        // The extension checks run on the last path segment only, so ".xml" or a resource suffix
        // earlier in the path does not reject the url.
        if (fileName.endsWith(RestUrls.DOT_XML)) {
            validFriendlyUrl = false;
        } else if (endsWith(RESOURCES, fileName)) {
            validFriendlyUrl = false;
        } else {
            // Only urls that pass both extension checks reach the keyword check, and its result is
            // returned unchanged as the friendly-url verdict.
            validFriendlyUrl = FoundationUrlUtils.checkUrlStartsWithExcludedKeywords(EXCLUSION_PATTERNS, requestUri);
        }
        return validFriendlyUrl;
    }

    /**
     * Applies only the two extension checks, with no keyword exclusion, so a section name such as
     * "pages" is accepted.
     */
    public static boolean isValidSectionName(final String sectionName) {
        final String fileName = WebUtils.extractFullFilenameFromUrlPath(sectionName);
        return !(fileName.endsWith(RestUrls.DOT_XML) || endsWith(RESOURCES, fileName));

    }

    private static boolean endsWith(final String[] array, final String objectToBeFound) {
        boolean isEndWithObj = false;
        // A null array gives false, and so does an array of one element, since the length must be
        // greater than one; RESOURCES holds five entries.
        if (array != null && array.length > 1) {
            for (String object : array) {
                // This is a plain suffix match and is case sensitive, so "logo.PNG" does not match
                // ".png".
                if (objectToBeFound.endsWith(object)) {
                    isEndWithObj = true;
                    break;
                }
            }
        }
        return isEndWithObj;
    }
}
