/*
 * Decides whether a request URL may pass by matching it against the wildcard patterns in the
 * "allow" and "deny" parameters. The "prioritizeAllowed" parameter chooses which list wins when
 * both lists match. The decision is made by IncludeExcludesListsManager with a
 * WildcardPatternMatcher, and a denied URL ends the request with a SecurityException.
 */
package com.galdalor.portal.ptc.filter.request.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.common.matching.IncludeExcludesListsManager;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.filter.request.AbstractRequestFilter;
import com.galdalor.portal.ptc.request.ProxyRequest;

import java.util.Collections;
import java.util.List;

/**
 * The Allow Deny request filter checks if a URL may be allowed to be called, matching it against wildcard allow and deny lists.
 */

public class AllowDenyRequestFilter extends AbstractRequestFilter {

    private static final StrictLogger log = LoggerFactory.MP.logger(AllowDenyRequestFilter.class);

    public static final String DENY_URL_PARAM = "deny";
    public static final String ALLOW_PARAM = "allow";
    public static final String PRIORITIZE_INCLUDES_PARAM = "prioritizeAllowed";


    /**
     * The parameters are read again on every call, so changed parameter values take effect on the
     * next request.
     */
    public void filter(ProxyContext proxyContext, ProxyRequest proxyRequest) throws SecurityException {
        if (log.isDebugEnabled()) {
            log.debug("Execute AllowDeny filter");
        }

        // A missing parameter leaves its list empty instead of null, so the lists manager always
        // receives two lists.
        Parameter blockParam = getParameter(DENY_URL_PARAM);
        List<String> blockList = Collections.emptyList();
        if (blockParam != null) {
            blockList = blockParam.getValues();
        }

        Parameter allowParam = getParameter(ALLOW_PARAM);
        List<String> allowList = Collections.emptyList();
        if (allowParam != null) {
            allowList = allowParam.getValues();
        }

        // Only the first value is used, and it goes through Boolean.valueOf, which accepts "true"
        // in any letter case. Any other value, such as "yes", gives false. So does a missing
        // parameter or one with no values.
        Parameter prioritizeIncludes = getParameter(PRIORITIZE_INCLUDES_PARAM);
        boolean prioritizeInclude = false;
        if (prioritizeIncludes != null && prioritizeIncludes.getValues().size() > 0) {
            prioritizeInclude = Boolean.valueOf(prioritizeIncludes.getValues().get(0));
        }

        // A new matcher and a new manager are created on each call, so this filter keeps no
        // matching state between requests.
        PatternMatcher patternMatcher = new WildcardPatternMatcher();
        IncludeExcludesListsManager excludesListsManager = new IncludeExcludesListsManager(patternMatcher);
        String url = proxyRequest.getURL();
        boolean allowed = excludesListsManager.isIncluded(url, allowList, blockList, prioritizeInclude);

        if (log.isDebugEnabled()) {
            log.debug("Is allowed request: " + allowed);
        }
        if (!allowed) {
            throw new SecurityException("The access to [" + url + "] has been blocked");
        }

    }

}
