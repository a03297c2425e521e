package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to match URIs against one or more regular expressions.
 * <p/>
 * These regular expressions are used to decide which requests are subject to any multipart processing.
 *
 */
class MultipartPathMatcher {

    /**
     * Order of the patterns does not matter, since a path is accepted as soon as any one of them
     * matches.
     */
    private final Set<Pattern> multipartPatterns = new HashSet<Pattern>();

    private static final Logger LOGGER = LoggerFactory.getLogger(MultipartPathMatcher.class);

    /**
     * Constructor.
     * <p/>
     * Construct <code>Pattern</code>s from regular expressions given.
     *
     * @param multipartInclusions The Strings which will be used to construct regular expressions.
     */
    MultipartPathMatcher(final Set<String> multipartInclusions) {
        // A null set throws here, and an invalid regular expression fails construction with
        // PatternSyntaxException.
        for (String regex : multipartInclusions) {
            multipartPatterns.add(Pattern.compile(regex));
        }
    }

    /**
     * Check whether the path of the given request matches one of the pre-defined regular expressions.
     *
     * @param request The incoming HTTP request.
     * @return True if the given request matches one of the patterns.
     */
    boolean matches(final HttpServletRequest request) {
        String path = UrlResolverUtil.extractRequestPath(request);
        LOGGER.debug("checkMultipart({})", path);
        if (!matchesMultipartPath(path)) {
            LOGGER.debug("'{}' does not match inclusion patterns, no multipart handling.", path);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the path is applied multipart request
     *
     * @param pPath a path
     * @return true if request is applied and false otherwise
     */
    private boolean matchesMultipartPath(final String pPath) {
        for (Pattern pattern : multipartPatterns) {
            Matcher matcher = pattern.matcher(pPath);
            // matches() requires the whole path to match, so a pattern like "/upload" will not
            // accept "/upload/file"; use ".*" for prefixes.
            if (matcher.matches()) {
                return true;
            }
        }
        // An empty pattern set makes every request fall through to false, so no multipart handling
        // happens at all.
        return false;
    }
}
