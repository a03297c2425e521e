package com.galdalor.portal.targeting.api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface needs to be implemented by classes which are able to build a part of the request map
 */
public interface RequestAnalyzer {

    /**
     * Builds part of the request map for a given servlet request for a given portal
     * @param request the servlet request
     * @param portalName the portal name for which the map needs to be built. Can be <code>null</code>
     * @return a part of the request map built from the servlet request. Can be <code>null</code> or empty
     */
    Map<String, String> buildRequestMap(HttpServletRequest request, String portalName);
}
