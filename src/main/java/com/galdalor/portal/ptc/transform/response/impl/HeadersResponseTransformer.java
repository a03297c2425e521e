package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.ProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A ResponseTransformer implementation that filters headers and patterns of headers retrieved from the backend.
 * It does this by moving headers from the 'headers' collection to the 'blocked headers' collection.
 * The headers to be blocked are identified by name or as pattern names.
 * The 'pattern name' is a search expression that contains the '*' wildcard which can expand to anything.
 *
 * This Transformer supports 3 parameters:
 * <ul>
 * <li><b>onlyTheseHeadersToResponse</b>: filters out all headers except these ones. Headers can be explicitly enumerated or be
 * matched using wildcards.
 * <li><b>addHeadersToResponse</b>: moves the specified headers back from the 'blocked headers' collection to the
 * 'headers' collection.
 * <li><b>blockHeadersFromResponse</b>: moves the specified headers from the 'headers' collection to the 'blocked
 * headers' collection.
 *
 * @see AbstractResponseTransformer
 */
public class HeadersResponseTransformer extends AbstractResponseTransformer {

    public static final String ADD_HEADERS_TO_RESPONSE = "addHeadersToResponse";
    public static final String BLOCK_HEADERS_FROM_RESPONSE = "blockHeadersFromResponse";
    public static final String ONLY_THESE_HEADERS_TO_RESPONSE = "onlyTheseHeadersToResponse";

    private static final PatternMatcher PATTERN_MATCHER = new WildcardPatternMatcher();


    /**
     * This method will call the allowOnlyTheseHeaders, allowHeaders and blockHeaders methods to manipulate the
     * headers, based on the parameters provided
     *
     * @param mutableProxyContext {@inheritDoc}.
     * @param proxyRequest        {@inheritDoc}.
     * @param mutableProxyResponse    {@inheritDoc}
     */
    @Override
    public void transform(final MutableProxyContext mutableProxyContext,
                          final ProxyRequest proxyRequest,
                          final MutableProxyResponse mutableProxyResponse) {

        // The three parameters are applied in a fixed order: keep-only first, then re-add, then
        // block. Blocking therefore wins over both of the others for the same header.
        List<String> patternsOfAllHeadersToKeep = getParameterValues(ONLY_THESE_HEADERS_TO_RESPONSE);

        // A null list means the parameter is not configured and the step is skipped. An empty list
        // is different: keep-only with no patterns blocks every header.
        if (patternsOfAllHeadersToKeep != null) {
            allowOnlyTheseHeaders(mutableProxyResponse, patternsOfAllHeadersToKeep);
        }

        List<String> patternsOfHeadersToAdd = getParameterValues(ADD_HEADERS_TO_RESPONSE);

        if (patternsOfHeadersToAdd != null) {
            allowHeaders(mutableProxyResponse, patternsOfHeadersToAdd);
        }

        List<String> patternsOfHeadersToBlock = getParameterValues(BLOCK_HEADERS_FROM_RESPONSE);

        if (patternsOfHeadersToBlock != null) {
            blockHeadersByPatterns(mutableProxyResponse, patternsOfHeadersToBlock);
        }
    }

    /**
     * It moves all headers which match any of the header patterns in the 'blocked headers' collection provided
     * All other headers are moved from 'headers' collection to 'blocked headers' collection.
     *
     * @param proxyResponse           the proxy response whose 'headers' collection must be modified.
     * @param patternsOfAllHeadersToKeep a string collection of all header patterns to keep.
     */
    private void allowOnlyTheseHeaders(final MutableProxyResponse proxyResponse, final List<String> patternsOfAllHeadersToKeep) {

        // move all headers from 'headers' into the 'blocked headers' collection
        blockAllHeaders(proxyResponse);

        // now it is known that all headers are contained in the 'blocked headers' collection
        List<Header> blockedHeaders = proxyResponse.getBlockedHeaders();

        // iterate over all header patterns
        for (String patternOfHeaderToKeep : patternsOfAllHeadersToKeep) {

            // iterate over all blocked headers
            for (Header blockedHeader : blockedHeaders) {
                // Each blocked header is tested against every pattern. A header already moved back
                // on an earlier pattern is moved again if it is still in the list this method
                // fetched.
                String blockedHeaderName = blockedHeader.getName();

                if (headerMatchesPattern(blockedHeaderName, patternOfHeaderToKeep)) {
                    // move header from 'blocked headers' collection back into the 'headers' collection
                    proxyResponse.putHeader(blockedHeader);
                    // Removal is by name while iterating the list obtained before the loop, which
                    // relies on getBlockedHeaders returning a list that this removal does not
                    // alter.
                    proxyResponse.removeBlockedHeader(blockedHeaderName);
                }
            }
        }
    }

    /**
     * It moves down all headers from the 'headers' collection to the 'blocked headers' collection.
     *
     * @param proxyResponse the proxy response whose 'headers' collection must be modified.
     */
    private void blockAllHeaders(final MutableProxyResponse proxyResponse) {
        // The current header list is passed straight into blockHeaders, which removes entries by
        // name while iterating it.
        blockHeaders(proxyResponse, proxyResponse.getHeaders());
    }

    /**
     * It moves down the provided headers from the 'headers' collection to the 'blocked headers' collection.
     *
     * @param proxyResponse the proxy response whose 'headers' collection must be modified.
     * @param headersToMove the headers to be removed from the 'headers' collection.
     */
    private void blockHeaders(final MutableProxyResponse proxyResponse, final List<Header> headersToMove) {

        // Each header is removed from 'headers' before being stored as blocked, so a header never
        // sits in both collections after the move.
        for (Header header : headersToMove) {
            proxyResponse.removeHeader(header.getName());
            proxyResponse.putBlockedHeader(header);
        }
    }

    /**
     * Allows the blocked headers matching any of the given patterns.
     * A header is 'allowed' by moving it from the 'blocked headers' collection back into the 'headers' collection.<br/>
     *
     * Headers are identified by name or as pattern names.
     * The 'pattern name' is a search expression that contains the '*' wildcard which can expand to anything.
     *
     * @param proxyResponse        the proxy response whose 'headers' collection must be modified.
     * @param patternsOfHeadersToAdd the patterns of the headers to move back into the 'headers' collection.
     */
    private void allowHeaders(final MutableProxyResponse proxyResponse, final List<String> patternsOfHeadersToAdd) {

        // find all blocked headers matching a pattern given
        List<Header> headersToAdd = getMatchingBlockedHeaders(proxyResponse, patternsOfHeadersToAdd);

        // move the headers from 'blocked headers' collection back into the header collection
        for (Header headerToAdd : headersToAdd) {
            // A header matching several patterns appears several times in the list; putting and
            // removing it again leaves the same final state.
            proxyResponse.putHeader(headerToAdd);
            proxyResponse.removeBlockedHeader(headerToAdd.getName());
        }
    }

    /**
     * Retrieves the headers from the 'blocked headers' collection which match the provided patterns.
     * The pattern name is a search expression that contains the '*' wildcard which can expand to anything.
     *
     * @param proxyResponse  the proxy response containing the headers.
     * @param headerPatterns a list of header patterns to be matched.
     * @return a collection of the matching headers.
     */
    private List<Header> getMatchingBlockedHeaders(final ProxyResponse proxyResponse, final List<String> headerPatterns) {
        List<Header> blockedHeaders = proxyResponse.getBlockedHeaders();
        return getMatchingHeaders(blockedHeaders, headerPatterns);
    }

    /**
     * Moves the headers matching any of the given patterns from the 'headers' collection to the 'blocked headers'
     * collection.
     * Headers are identified by name or as pattern names.
     * The 'pattern name' is a search expression that contains the '*' wildcard which can expand to anything.
     *
     * @param proxyResponse          the proxy response containing the headers that can be modified.
     * @param patternsOfHeadersToMove the patterns of the headers to block.
     */
    private void blockHeadersByPatterns(final MutableProxyResponse proxyResponse, final List<String> patternsOfHeadersToMove) {
        // Only headers still in 'headers' are considered, so this runs after re-adding so that
        // blocking can undo an earlier add.
        List<Header> headersToMove = getMatchingResponseHeaders(proxyResponse, patternsOfHeadersToMove);
        blockHeaders(proxyResponse, headersToMove);
    }

    /**
     * Retrieves the headers from the 'headers' collection which match the provided patterns.
     * The pattern name is a search expression that contains the '*' wildcard which can expand to anything.
     *
     * @param proxyResponse  the proxy response containing the headers.
     * @param headerPatterns a list of header patterns to be matched.
     * @return a collection of the matching headers.
     */
    private List<Header> getMatchingResponseHeaders(final ProxyResponse proxyResponse, final List<String> headerPatterns) {
        List<Header> headers = proxyResponse.getHeaders();
        return getMatchingHeaders(headers, headerPatterns);
    }

    /**
     * Retrieves headers which match the provided patterns.
     * The pattern name is a search expression that contains the '*' wildcard which can expand to anything.
     *
     * @param headers        the headers to be checked
     * @param headerPatterns a list of header patterns to be matched.
     * @return a collection of the matching headers.
     */
    private List<Header> getMatchingHeaders(final List<Header> headers, final List<String> headerPatterns) {
        List<Header> matchingHeaders = new ArrayList<Header>();

        // loop over all patterns
        for (String headerPattern : headerPatterns) {
            // Patterns are lowercased here and again in headerMatchesPattern; matching is
            // case-insensitive on both name and pattern.
            headerPattern = StringUtils.lowerCase(headerPattern);

            // loop over all headers in collection
            for (Header header : headers) {
                String headerName = header.getName();

                // add to matching collection if header matches pattern
                if (headerMatchesPattern(headerName, headerPattern)) {
                    // There is no de-duplication: a header matched by two patterns is added twice.
                    matchingHeaders.add(header);
                }
            }
        }

        return matchingHeaders;
    }

    /**
     * Checks whether a header name matches a given pattern. <br/>
     * The pattern name supports '*' as wildcard and can expand to anything.
     *
     * @param headerName        the header name to match.
     * @param headerNamePattern the pattern to match against the header name.
     * @return true if the header name matches the pattern name or false otherwise.
     */
    private boolean headerMatchesPattern(final String headerName, final String headerNamePattern) {
        // StringUtils.lowerCase returns null for a null input rather than throwing.
        String lowercaseHeaderName = StringUtils.lowerCase(headerName);
        String lowercaseHeaderNamePattern = StringUtils.lowerCase(headerNamePattern);
        return PATTERN_MATCHER.match(lowercaseHeaderName, lowercaseHeaderNamePattern);
    }

}
