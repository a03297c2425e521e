/*
 * Declares a proxy that handles GET, POST, PUT and DELETE servlet requests; each method takes the
 * request and response and returns an int.
 */
package com.galdalor.portal.foundation.business.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentProxyBusinessService {
    
    int doGet(HttpServletRequest request, HttpServletResponse response);

    int doPost(HttpServletRequest request, HttpServletResponse response);

    int doPut(HttpServletRequest request, HttpServletResponse response);

    int doDelete(HttpServletRequest request, HttpServletResponse response);
}
