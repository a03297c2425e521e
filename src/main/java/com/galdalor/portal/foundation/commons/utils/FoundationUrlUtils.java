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

public final class FoundationUrlUtils {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FoundationUrlUtils.class);

    private FoundationUrlUtils() {
        // private constructor to prevent instantiation
    }

    /**
     * Checks whether the first segment of the url is not one of the excluded keywords.
     *
     * @param pURLsToExclude set of excluded first path segments
     * @param pURL the url that needs to be checked
     * @return true is the url does not contain an excluded starting key else false
     */
    public static boolean checkUrlStartsWithExcludedKeywords(Set<String> pURLsToExclude, String pURL) {
        // A null, empty or slash-only URL splits into no segments and gives false; the method
        // returns true only when a first segment exists and is not excluded.
        boolean toReturn = false;
        // StringUtils.split drops empty tokens, so "//a/b" gives "a" as the first segment.
        String[] splitRequestPath = StringUtils.split(pURL, '/');

        // if size is greater than 0, then there is some content to the url, check if it is not contained
        if (splitRequestPath != null && splitRequestPath.length > 0
                && !pURLsToExclude.contains(splitRequestPath[0])) {

            toReturn = true;
        }

        return toReturn;
    }

    /**
     * Strips leading slashes from a String.
     *
     * @param pToBeModified
     * @return A string without the leading slashes
     */
    public static String stripLeadingSlashes(String pToBeModified) {
        return StringUtils.stripStart(pToBeModified, "/");
    }

    /**
     * Strips leading slashes of pToBeModified and trailing slashes.
     *
     * @param pToBeModified
     * @return A string without the leading and trailing slashes
     */
    public static String stripLeadingAndTrailingSlashes(String pToBeModified) {
        String toReturn = stripLeadingSlashes(pToBeModified);
        return StringUtils.stripEnd(toReturn, "/");
    }

    /**
     * Encode the whole path according to URL encoding rules.
     *
     * @param path path to be encoded
     * @return encoded path
     */
    public static String urlEncodePath(String path) {
        try {
            // URLEncoder does form encoding: spaces become "+" and "/" becomes "%2F", so a whole
            // path turns into one encoded token.
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run.
            LOGGER.error(LogEvents.ERROR.ENCODING_ERROR, path, e.getMessage());
            throw new FoundationRuntimeException("Exception Occurred While Trying to encode location! Location: "
                + path, e);
        }
    }

    /**
     * Appends a set of parameters to the URL
     * @param url - the url
     * @param parameters - Map containing key-value pairs
     * @return url containing the parameters
     */
    public static String appendParametersToUrl(String url, Map<String, Object> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = parameters.entrySet();
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, Object> entry : entries) {
                String paramName = entry.getKey();
                Object value = entry.getValue();

                // Null values and values that are neither String nor String[] are skipped without
                // any message.
                if (value != null) {
                    if (value instanceof String) {
                        String paramValue = urlEncodePath(value.toString());
                        params.append(paramName).append("=").append(paramValue).append("&");

                    } else if (value instanceof String[]) {
                        // Array values are joined with commas before encoding, e.g. {"a","b"}
                        // becomes "a%2Cb".
                        String joinedParamValue = urlEncodePath(StringUtils.join((String[]) value, ","));
                        params.append(paramName).append("=").append(joinedParamValue).append("&");
                    }
                }
            }

            // Remove the last character if it is an "&"
            String parameterString = StringUtils.stripEnd(params.toString(), "&");

            // With a "#" but no "?", the text after "#" is moved in front of the new parameters,
            // e.g. "/p#x=1" with y=2 becomes "/p?x=1&y=2". The fragment is kept only when the part
            // before "#" is longer than one character.
            if (!StringUtils.contains(url, "?")
                && StringUtils.contains(url, "#")) {
                String[] param = url.split("#");
                url = param[0];
                if (param.length > 1 && param[0].length() > 1) {
                    parameterString = param[1] + "&" + parameterString;
                }
            }

            // If every value was skipped, parameterString is empty and the URL still gets a
            // trailing "?" or "&".
            if (StringUtils.contains(url, "?")) {
                url += "&" + parameterString;
            } else {
                url += "?" + parameterString;
            }
        }

        return url;
    }

    /**
     * Check if an URL is relative with a portal. This means that the URL matches a specific pattern <i>/portals/{portal
     * name}/pages/{page name}</i>.
     *
     * @param url the absolute URL
     * @return true if the url is an absolute one, false otherwise
     */
    public static boolean isUrlRelativeWithPortal(String url) {
        boolean urlRelativeWithPortal = false;
        // empty URLs never match
        if (!StringUtils.isEmpty(url)) {
            // The match is case-insensitive and must cover the whole URL, so a leading context
            // root or a missing leading slash means no match.
            Pattern portalsAbsoluteUrl = Pattern.compile("/portals/.+/pages/.+", Pattern.CASE_INSENSITIVE);
            urlRelativeWithPortal = portalsAbsoluteUrl.matcher(url).matches();
        }
        return urlRelativeWithPortal;
    }

    public static String stripContextRoot(String urlWithContextRoot) {
        if (urlWithContextRoot == null) {
            return null;
        }
        // Removes one optional leading slash, an optional "$(contextRoot)" placeholder and one
        // more optional slash, e.g. "/$(contextRoot)/a" gives "a".
        return urlWithContextRoot.replaceAll("^/?(\\$\\(contextRoot\\))?/?", "");
    }

    /**
     * Remove the dynamic portion of url
     *
     * @param requestUri the absolute URL
     * @return the static part of the url without leading slashes
     */
    public static String removeStateValuesFromUrl(String requestUri, String separator) {
        // The separator is a regular expression because it is passed to split. With more than two
        // parts, only leading slashes are removed and the separator is kept.
        String staticPart = StringUtils.stripStart(requestUri, "/");
        if (requestUri != null) {
            String[] parts = requestUri.split(separator);
            if (parts.length == 2) {
                staticPart = StringUtils.stripStart(parts[0], "/");
            } else if (parts.length == 1) {
                staticPart = StringUtils.stripEnd(StringUtils.stripStart(parts[0], "/"), separator);
            }
        }

        return staticPart;
    }

    /**
     * Removes the context root from the path string.
     *
     * @param contextPath The context path to remove from path.
     * @param path The path to modify.
     * @return The path without the context path.
     */
    public static String removeContextRootFromUrl(String contextPath, String path) {
        String strippedPath;

        // A slash is always appended, so context is never blank and only a prefix with a trailing
        // slash is removed: "/ctx" strips "ctx/a" but not "/ctx/a" or "ctxa".
        String context = stripLeadingSlash(contextPath) + '/';

        if (StringUtils.isNotBlank(context) && path.startsWith(context)) {
            strippedPath = path.substring(context.length(), path.length());
        } else {
            strippedPath = path;
        }

        return strippedPath;
    }

    /**
     * Removes leading slash if exist.
     *
     * @param path The path to strip from leading slash.
     * @return The path without leading '/'
     */
    public static String stripLeadingSlash(String path) {
        String stripped;
        // Removes at most one slash; throws NullPointerException on null.
        if (path.startsWith("/")) {
            stripped = path.substring(1);
        } else {
            stripped = path;
        }

        return stripped;
    }

    /**
     * Strip a contextPath from a path.
     *
     * @param path The path to modify
     * @param contextPath The contextPath to strip.
     * @return The path without the first occurrence of the contextPath
     */
    public static String stripContextPath(String path, String contextPath) {
        // Removes the first occurrence anywhere in the path, not just at its start; an empty
        // contextPath matches at 0 and leaves the path unchanged.
        int i = path.indexOf(contextPath);
        if (i != -1) {
            return path.substring(0, i) + path.substring(i + contextPath.length());
        }

        return path;
    }
}
