/*
 * Contract for handling content requests by HTTP method; each call takes the servlet request and
 * response and returns an int result.
 */
package com.galdalor.portal.foundation.integration.content;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentDao {

    public int doGet(HttpServletRequest request, HttpServletResponse response);

    public int doPost(HttpServletRequest request, HttpServletResponse response);

    public int doPut(HttpServletRequest request, HttpServletResponse response);

    public int doDelete(HttpServletRequest request, HttpServletResponse response);
}
