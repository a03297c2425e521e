/*
 * Static helpers that resolve a possibly relative URL against a base URL. The resolution strategy
 * is chosen by the form of the base: a base that starts with a slash is handled by joining
 * strings, an absolute base by java.net.URL resolution, and any other base is rejected.
 */
package com.galdalor.portal.ptc.common.url;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Returns false for root-relative, javascript: and data: URLs, which must be passed through
     * without joining them to a base.
     */
    private static boolean isModifiableUrl(String relativeUrl) {
        @SuppressWarnings("unchecked")
		List<String> unmodifiableUrlPrefixes = Arrays.asList("/", "javascript:", "data:");

        for (String unmodifiableUrlPrefix : unmodifiableUrlPrefixes) {
            if (relativeUrl.startsWith(unmodifiableUrlPrefix)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isAbsolute(String url) {
        // Absolute means a scheme followed by "://", so "mailto:a@b" and "//host/x" do not count
        // as absolute.
        return url.matches("[-+.0-9a-zA-Z]+://.*");
    }

    public static String makeAbsolute(String baseUrl, String relativeUrl) {

        if (baseUrl == null) {
            throw new NullPointerException("baseUrl");
        }

        if (relativeUrl == null) {
            throw new NullPointerException("relativeUrl");
        }

        // A root-relative base such as "/app/page.html" cannot go through java.net.URL, which
        // needs a scheme.
        if (baseUrl.startsWith("/")) {
            return makeAbsoluteForRelativeBase(baseUrl, relativeUrl);
        }
        else if (isAbsolute(baseUrl)) {
            return makeAbsoluteForAbsoluteBase(baseUrl, relativeUrl);
        }
        else {
            throw new IllegalArgumentException("relative baseUrl is not acceptable; baseUrl=[" + baseUrl + "]");
        }
    }

    private static String makeAbsoluteForRelativeBase(String baseUrl, String relativeUrl) {
        // mailto: and fragment-only links are listed separately because isAbsolute and
        // isModifiableUrl do not catch them.
        if (!isModifiableUrl(relativeUrl) || isAbsolute(relativeUrl) || relativeUrl.startsWith("mailto:")
            || relativeUrl.startsWith("#")) {
            return relativeUrl;
        }

        int lastIndexOfSlash = baseUrl.lastIndexOf("/");

        // Keeps the base up to its last slash: for base "/app/pages/index.html" the last slash is
        // at index 10, so "img/a.png" becomes "/app/pages/img/a.png".
        return baseUrl.substring(0, lastIndexOfSlash + 1) + relativeUrl;
    }

    private static String makeAbsoluteForAbsoluteBase(String absoluteBaseUrl, String relativeUrl) {
        if (isAbsolute(relativeUrl)) {
            return relativeUrl;
        }

        try {
            URL base = new URL(absoluteBaseUrl);
            // The two-argument URL constructor resolves "../", "/" and "?" references against the
            // base, following standard URL resolution.
            URL url = new URL(base, relativeUrl);

            return url.toExternalForm();
        }
        catch (MalformedURLException e) {
            // The checked parse failure is rethrown unchecked, with both inputs included in the
            // message.
            throw new RuntimeException("could not parse url; absoluteBaseUrl=[" + absoluteBaseUrl + "], relativeUrl=["
                + relativeUrl + "]", e);
        }
    }
}
