/*
 * Forwards every GET, POST, PUT and DELETE request under /content, at any path depth, to
 * ContentProxyBusinessService, with one handler per HTTP method. Each handler passes the raw
 * servlet request and response through and returns void, so with the response as a parameter
 * Spring leaves writing status, headers and body to the service.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.service.ContentProxyBusinessService;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ContentController extends AbstractBaseController {

    /**
     * Set only by the constructor and read by all four handlers; the controller keeps no
     * per-request state of its own.
     */
    private ContentProxyBusinessService contentProxyBusinessService;

    @Autowired
    public ContentController(@Qualifier("jax2BContext") Marshaller marshaller,
            ApplicationConfiguration pApplicationConfiguration,
            ContentProxyBusinessService pContentProxyBusinessService) {
        super(marshaller, pApplicationConfiguration);
        this.contentProxyBusinessService = pContentProxyBusinessService;
    }

    /**
     * handle get requests from /content.
     * 
     * @param request
     * @param response
     */
    @RequestMapping(value = "/content/**", method = RequestMethod.GET)
    public void contentGet(HttpServletRequest request, HttpServletResponse response) {
        // No exceptions are caught here; anything the proxy service throws propagates to the
        // framework's error handling.
        contentProxyBusinessService.doGet(request, response);
    }

    /**
     * handle post requests from /content.
     * 
     * @param request
     * @param response
     */
    @RequestMapping(value = "/content/**", method = RequestMethod.POST)
    public void contentPost(HttpServletRequest request, HttpServletResponse response) {
        // Same delegation as GET; this controller leaves the request body unread so the service
        // can consume it.
        contentProxyBusinessService.doPost(request, response);
    }

    /**
     * handle put requests from /content.
     * 
     * @param request
     * @param response
     */
    @RequestMapping(value = "/content/**", method = RequestMethod.PUT)
    public void contentPut(HttpServletRequest request, HttpServletResponse response) {
        contentProxyBusinessService.doPut(request, response);
    }

    /**
     * handle delete requests from /content.
     * 
     * @param request
     * @param response
     */
    @RequestMapping(value = "/content/**", method = RequestMethod.DELETE)
    public void contentDelete(HttpServletRequest request, HttpServletResponse response) {
        contentProxyBusinessService.doDelete(request, response);
    }

}
