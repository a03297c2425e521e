package com.galdalor.portal.ptc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the proxy servlet. Extends from HttpServlet and implements the method "service".
 * 
 * 
 */
public class ProxyServlet extends HttpServlet
{

    /**
     * This is the method that handles the request.
     * 
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // service handles every HTTP method. The locator must already have been constructed, or
        // this lookup throws NullPointerException.
        HttpProxyService httpProxyService = ProxyServiceLocator.getHttpProxyService();
        httpProxyService.process(request, response);
    }

}
