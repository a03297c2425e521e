package com.galdalor.portal.targeting.api.impl;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the part of the request map containing the cookies from the servlet request
 */
public class CookiesRequestAnalyzer implements RequestAnalyzer {

    /**
     * This is the prefix that will be used in the request map
     */
    public static final String COOKIES_DOT = "cookies.";

    /**
     * @inheritDoc
     */
    @Override
    public Map<String, String> buildRequestMap(HttpServletRequest request, String portalName) {
        // A new map is returned every call, empty when there is no request or no cookies, never
        // null.
        Map<String, String> cookies = new HashMap<String, String>();
        if (request != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // A repeated cookie name keeps only the last value seen under "cookies.<name>".
                cookies.put(
                    COOKIES_DOT + cookie.getName(),
                    cookie.getValue());
            }
        }
        return cookies;
    }
}
