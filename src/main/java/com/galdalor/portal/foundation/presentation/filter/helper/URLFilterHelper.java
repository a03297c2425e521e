package com.galdalor.portal.foundation.presentation.filter.helper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resolves friendly URLs to links and decides whether each request is forwarded, redirected, or
 * checked against a redirect whitelist.
 */
public interface URLFilterHelper {

    /**
     * forwards the request to the page denoted by the friendly url
     * 
     * @throws java.io.IOException
     *             , javax.servlet.ServletException
     **/
    boolean forwardRequestToPage(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String url)
            throws IOException, ServletException;
    
    /**
     * stores the current link in the requestcontext;
     */
    void storeCurrentLink(String path);

    /**
     * check if this url is a valid redirect link checks if it is a external redirect url and if is in the whitelist
     * given for types of redirect url.
     * 
     * @param request
     * @param response
     * @param url
     * @param path
     *            path of the whitelist file
     * @return whether the redirect is allowed
     */
    public boolean isValidRedirectLink(HttpServletRequest request, HttpServletResponse response, String url,
            String path) throws IOException, ServletException;
}
