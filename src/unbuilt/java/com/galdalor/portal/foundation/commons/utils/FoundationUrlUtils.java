package com.galdalor.portal.foundation.commons.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.logging.LogEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A util class containing general url manipulation methods.
 */
public final class FoundationUrlUtils {

    /** Instance of STRICT Logger. */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationUrlUtils.class);

    private FoundationUrlUtils() {
    }

    /**
     * Checks the first path segment of the url against the exclusions.
     * 
     * @param pExclusions,
     *            list of strings to be excluded
     * @param pUrl,
     *            the url to be checked
     * @return true if the url has a first path segment that is not in the
     *         exclusions, false otherwise
     */
    public static boolean checkUrlStartsWithExcludedKeywords(Set<String> pExclusions, String pUrl) {
        // Stays false unless a first segment exists and is absent from the exclusions, so an empty
        // url or one made only of slashes gives false.
        boolean toReturn = false;
        // Split path by / char
        String[] splitRequestPath = StringUtils.split(pUrl, '/');
        if (splitRequestPath.length > 0) {
            // Check if current path is in the excluded paths set
            if (!pExclusions.contains(splitRequestPath[0])) {
                toReturn = true;
            }
        }
        return toReturn;
    }

    /**
     * Strips the leading slashes from a string.
     * 
     * @param pToBeModified
     *            the string to be modified
     * @return the string without leading slashes
     */
    public static String stripLeadingSlashes(String pToBeModified) {
        return StringUtils.stripStart(pToBeModified, "/");
    }

    /**
     * Strips the leading slashes and trailing slashes from a string.
     * 
     * @param pToBeModified
     *            the string to be modified
     * @return the string without leading and trailing slashes
     */
    public static String stripLeadingAndTrailingSlashes(String pToBeModified) {
        String toReturn = stripLeadingSlashes(pToBeModified);
        return StringUtils.stripEnd(toReturn, "/");
    }

    /**
     * URL Encode a Path.
     * 
     * @param path
     *            to encode
     * @return encoded path
     */
    public static String urlEncodePath(String path) {
        try {
            // Uses form encoding, so "/" becomes "%2F" and a space becomes "+"; the result is one
            // encoded token, not a path with its separators kept.
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(LogEvents.ERROR.ENCODING_ERROR, path, e.getMessage());
            throw new FoundationRuntimeException("Exception Occurred While Trying to encode location! Location: "
                    + path, e);
        }

    }

    /**
     * Appends the non-null parameters to the url as a query string.
     * 
     * @param url
     *            the url to extend
     * @param parameters
     *            the parameters to append
     * @return the url with the parameters appended
     */
    public static String appendParametersToUrl(String url, Map<String, Object> parameters) {

        if (parameters != null && !parameters.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = parameters.entrySet();

            // Names and values are appended as given by toString, with no encoding; null values
            // are skipped and the order follows the map's iteration order.
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Object> entry : entries) {
                String paramName = entry.getKey();
                Object value = entry.getValue();
                if (value != null) {
                    String paramValue = value.toString();
                    params.append(paramName).append("=").append(paramValue).append("&");
                }
            }
            // If every value was null this is empty, and the url still gets a "?" appended below.
            String parameterString = StringUtils.stripEnd(params.toString(), "&");

            // When the url has a fragment but no query, the fragment text is moved into the query:
            // "page#a=1" with {b=2} gives "page?a=1&b=2".
            if (StringUtils.contains(url, "#") && !StringUtils.contains(url, "?")) {
                String[] param = url.split("#");
                // if start with bookmark
                url = param[0];
                // A first part of length 0 or 1 drops the fragment, so "#x" with {b=2} gives
                // "?b=2". Only the text between the first and second "#" is kept.
                if (param[0].length() > 1 && param.length > 1) {
                    parameterString = param[1] + "&" + parameterString;
                }
            }

            if (StringUtils.contains(url, "?")) {
                url = url + "&" + parameterString;
            } else {
                url = url + "?" + parameterString;
            }
        }

        return url;
    }

    /**
     * Checks if a url is a relative-with-portal url.
     * 
     * @param url
     *            the url to check
     * @return True if the url is a relative-with-portal url
     */
    public static boolean isUrlRelativeWithPortal(String url) {
        boolean urlRelativeWithPortal = false;
        if (!StringUtils.isEmpty(url)) {
            // The match covers the whole string and ignores case, so "/PORTALS/p/pages/x" matches
            // but "portals/p/pages/x" without a leading slash does not.
            Pattern portalsAbsoluteUrl = Pattern.compile("/portals/.+/pages/.+", Pattern.CASE_INSENSITIVE);
            urlRelativeWithPortal = portalsAbsoluteUrl.matcher(url).matches();
        }
        return urlRelativeWithPortal;
    }

    /**
     * Strip context root in urls.
     * Strips a leading slash, an optional "$(contextRoot)" placeholder and
     * the slash following it.
     * 
     * @param urlWithContextRoot
     * @return String the url without context root
     */
    public static String stripContextRoot(String urlWithContextRoot) {
        if (urlWithContextRoot == null) {
            return null;
        }
        // Examples: "/$(contextRoot)/a" gives "a", "/a" gives "a", "$(contextRoot)b" gives "b";
        // only the start of the string is touched.
        return urlWithContextRoot.replaceAll("^/?(\\$\\(contextRoot\\))?/?", "");
    }

}
