package com.galdalor.portal.targeting.api.impl;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Builds the part of the request map containing the session attributes from the servlet request
 */
public class SessionRequestAnalyzer implements RequestAnalyzer {

    /**
     * This is the prefix that will be used in the request map
     */
    public static final String SESSION_DOT = "session.";

    /**
     * @inheritDoc
     * <p/>
     * The request map is built by passing every session attribute to
     * {@link #processAttribute(java.util.Map, String, Object)}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> buildRequestMap(HttpServletRequest request, String portalName) {
        Map<String, String> sessionMap = new HashMap<String, String>();
        // getSession(false) avoids creating a session just to read attributes; without a session
        // the map stays empty.
        HttpSession session = request.getSession(false);
        // A null request throws NullPointerException on the line above, unlike the cookie and
        // parameter analyzers.
        if (session != null && session.getAttributeNames() != null) {
            Enumeration attrs = session.getAttributeNames();
            while (attrs.hasMoreElements()) {
                String attrName = (String) attrs.nextElement();
                // An attribute removed between listing and lookup yields null, which
                // processAttribute then skips.
                Object attr = session.getAttribute(attrName);
                processAttribute(sessionMap, attrName, attr);
            }
        }
        return sessionMap;
    }

    /**
     * Processes a given session attribute and, if it is a String, puts in the given map the value for a key, which is built by adding
     * {@link #SESSION_DOT} to the attribute name. This method should be overwritten by sub classes if any specific
     * transformation is needed.
     *
     * @param sessionMap the current map
     * @param attrName   the attribute name
     * @param attr       the attribute
     */
    protected void processAttribute(Map<String, String> sessionMap, String attrName, Object attr) {
        // Only String attributes are copied; other types are dropped unless a subclass overrides
        // this method.
        if (attr instanceof String) {
            sessionMap.put(SESSION_DOT + attrName, (String) attr);
        }
    }
}
