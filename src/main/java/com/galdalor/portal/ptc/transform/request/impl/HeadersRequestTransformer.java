package com.galdalor.portal.ptc.transform.request.impl;

import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Request transformer for copying headers from the current 'parent' request to the proxied request.
 * 
 * <p>
 * Uses the following {@link com.galdalor.portal.ptc.common.Parameter}s:
 * <br><b>onlyTheseHeadersToRequest</b>: List of headers from the request to be added, 
 * after removing the existing ones. Alternatively, the results of this parameter can be removed using
 * the <b>blockHeadersFromRequest</b> parameter, see below.
 * <br><b>Allowed wildcards</b>: '*' and '?'
 * <br><b>addHeadersToRequest</b>: List of headers to be added to the request, without
 * removing existing ones. Alternatively, the results of this parameter can be removed using
 * the <b>blockHeadersFromRequest</b> parameter, see below.
 * <br><b>Allowed wildcards</b>: '*' and '?'
 * <br><b>blockHeadersFromRequest</b>: List of headers to be removed from the
 * target request.
 * <br><b>Allowed wildcards</b>: '*' and '?'
 */
public class HeadersRequestTransformer extends AbstractRequestTransformer {
    
    public static final String ONLY_THESE_HEADERS_FROM_REQUEST = "onlyTheseHeadersToRequest";
    public static final String ADD_HEADERS_FROM_REQUEST = "addHeadersToRequest";
    public static final String BLOCK_HEADERS_FROM_REQUEST = "blockHeadersFromRequest";
    
    private static final PatternMatcher PATTERN_MATCHER = new WildcardPatternMatcher();

    /**
     * Method invoked as part of the piping process. If <b>onlyTheseHeadersToRequest</b> is set,
     * the method first removes all headers from the proxied request and copies the matching ones.
     * It then copies the headers matching <b>addHeadersToRequest</b> and finally removes
     * the headers matching <b>blockHeadersFromRequest</b>.
     * 
     * @param proxyContext The {@link com.galdalor.portal.ptc.context.MutableProxyContext}
     * for this particular request
     * @param proxyRequest The {@link com.galdalor.portal.ptc.request.MutableProxyRequest}
     * to operate upon
     * 
     */
    @Override
    public void transform(MutableProxyContext proxyContext, MutableProxyRequest proxyRequest) {
        // Headers are always copied from the servlet request, not from the proxy request, so
        // changes made by earlier transformers are never copied back in.
        HttpServletRequest servletRequest = proxyRequest.getRequest();
        List<String> patternsOfAllHeadersToKeep = getParameterValues(ONLY_THESE_HEADERS_FROM_REQUEST);

        // An unset parameter means no change, but a present empty list still clears every header
        // on the proxied request.
        if (patternsOfAllHeadersToKeep != null) {
            copyOnlyTheseHeaders(proxyRequest, servletRequest, patternsOfAllHeadersToKeep);
        }

        // This runs after the "only these" step, so it can add headers back even after that step
        // has cleared the request.
        List<String> patternsOfHeadersToAdd = getParameterValues(ADD_HEADERS_FROM_REQUEST);

        if (patternsOfHeadersToAdd != null) {
        	copyHeaders(servletRequest, proxyRequest, patternsOfHeadersToAdd);
        }

        // Blocking runs last, so a header that matches both a copy pattern and a block pattern
        // ends up removed.
        List<String> patternsOfHeadersToBlock = getParameterValues(BLOCK_HEADERS_FROM_REQUEST);

        if (patternsOfHeadersToBlock != null) {
            removeHeaders(proxyRequest, patternsOfHeadersToBlock);
        }
    }

    private void copyOnlyTheseHeaders(MutableProxyRequest proxyRequest,
                                      HttpServletRequest servletRequest,
                                      List<String> patternsOfHeadersToCopy) {
        // Clearing first is what makes this "only these": every header the request had before is
        // dropped, not just the ones being replaced.
        proxyRequest.removeAllHeaders();
        copyHeaders(servletRequest, proxyRequest, patternsOfHeadersToCopy);
    }

    private void copyHeaders(HttpServletRequest servletRequestSource,
                             MutableProxyRequest proxyRequestDestination,
                             List<String> patternsOfHeadersToCopy) {
        List<Header> headers = getMatchingHeaders(servletRequestSource, patternsOfHeadersToCopy);

        for (Header header : headers) {
            proxyRequestDestination.putHeader(header);
        }
    }

    /**
     * A header matched by two patterns is collected twice, for example "X-*" and "x-id" both give
     * x-id, so it is put twice on the proxied request.
     */
    private List<Header> getMatchingHeaders(HttpServletRequest request,
                                            List<String> headerNamePatterns) {
        List<Header> matchingHeaders = new ArrayList<Header>();

        // The name list is read once, so each header's values are fetched only when a pattern
        // matches it.
        List<String> headerNames = Collections.list(request.getHeaderNames());

        for (String headerNamePattern : headerNamePatterns) {
            for(String headerName : headerNames) {
                if (headerMatchesPattern(headerName, headerNamePattern)) {
                    Header header = new Header(
                            headerName, Collections.list(request.getHeaders(headerName)));

                    matchingHeaders.add(header);
                }
            }
        }

        return matchingHeaders;
    }

    /**
     * Both sides are lowercased, so "X-Foo" matches the pattern "x-f*" and header matching ignores
     * case.
     */
    private boolean headerMatchesPattern(String headerName, String headerNamePattern) {
        String lowercaseHeaderName = StringUtils.lowerCase(headerName);
        String lowercaseHeaderNamePattern = StringUtils.lowerCase(headerNamePattern);

        return PATTERN_MATCHER.match(lowercaseHeaderName, lowercaseHeaderNamePattern);
    }

    private void removeHeaders(MutableProxyRequest proxyRequest,
                               List<String> patternsOfHeadersToRemove) {
        // Names may repeat here when several patterns match, so removal has to tolerate a name
        // that is already gone.
        List<String> headersToRemove = getMatchingHeaders(proxyRequest, patternsOfHeadersToRemove);

        for (String headerToRemove : headersToRemove) {
            proxyRequest.removeHeader(headerToRemove);
        }
    }

    private List<String> getMatchingHeaders(MutableProxyRequest proxyRequest,
                                            List<String> headerNamePatterns) {
        List<String> matchingHeaders = new ArrayList<String>();
        List<Header> headers = proxyRequest.getHeaders();

        for (String headerNamePattern : headerNamePatterns) {
            for(Header header : headers) {
                String headerName = header.getName();

                if (headerMatchesPattern(headerName, StringUtils.lowerCase(headerNamePattern))) {
                    matchingHeaders.add(headerName);
                }
            }
        }

        return matchingHeaders;
    }
}
