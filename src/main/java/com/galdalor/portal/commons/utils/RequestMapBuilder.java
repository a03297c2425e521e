/*
 * Builds the targeting parameter map for a request. The visitor id goes in first under BBUUPID,
 * then each registered analyzer's map is merged in registration order. Because putAll overwrites,
 * a later analyzer replaces earlier keys, including the visitor id. Analyzers arrive through
 * registerAnalyzer, which RequestAnalyzerPostProcessor calls for each analyzer bean.
 */
package com.galdalor.portal.commons.utils;

import com.galdalor.commons.utils.CookieUtils;
import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestMapBuilder implements RequestAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(RequestMapBuilder.class);

    public final static String BBUUPID = "targeting.bbuupid";

    /**
     * Kept in registration order and iterated on every buildRequestMap call.
     */
    private List<RequestAnalyzer> analyzers = new ArrayList<RequestAnalyzer>();

    @Override
    public Map<String, String> buildRequestMap(HttpServletRequest request, String portalName) {
        Map<String, String> requestMap = new HashMap<String, String>();

        setBbUupid(request, requestMap);

        for (RequestAnalyzer analyzer : analyzers) {
            // putAll overwrites on duplicate keys, so the last analyzer returning a key wins.
            requestMap.putAll(analyzer.buildRequestMap(request, portalName));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("The following targeting parameters were found:");

            for (Map.Entry<String, String> entry : requestMap.entrySet()) {
                LOG.debug("\t{} => {}", entry.getKey(), entry.getValue());
            }
        }

        return requestMap;
    }

    /**
     * The visitor id comes from the first source present: the existing session id
     * (getSession(false) never creates a session), then the anonymousUserId cookie, then a fresh
     * random UUID. The UUID is not stored, so repeated calls without a session or cookie give
     * different ids.
     */
    private void setBbUupid(HttpServletRequest request, Map<String, String> requestMap) {
        HttpSession session = request.getSession(false);

        if (session != null) {
            requestMap.put(BBUUPID, session.getId());
        } else if (CookieUtils.getCookieValue(request, "anonymousUserId") != null) {
            requestMap.put(BBUUPID, CookieUtils.getCookieValue(request, "anonymousUserId"));
        } else {
            requestMap.put(BBUUPID, UUID.randomUUID().toString());
        }
    }

    public void registerAnalyzer(RequestAnalyzer analyzer) {
        analyzers.add(analyzer);
    }
}
