package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.business.exceptions.ContentNotDisclosedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a service that services proxy requests (GET, POST, PUT, DELETE).
 * It relays the information given by the requests to the content system
 * and provides access to the resource as well as writing allowing data to be
 * written if it is allowed.
 *
 */
public interface ContentProxyBusinessService {

    /**
     * Returns if the requests succeeded or failed and with what status code.
     *
     * @param request  the request parameters, the type of request (HTTP GET, POST, PUT, DELETE)
     *            and the path to the resource
     * @param response the basic object to send a response back to the client
     * @return an integer as defined in {@code HttpServletResponse}, i.e.
     *        {@linkplain javax.servlet.http.HttpServletResponse#SC_OK} etc.
     * @throws ContentNotDisclosedException thrown if the Content cannot be accessed
     */
    int doGet(final HttpServletRequest request,
              final HttpServletResponse response) throws ContentNotDisclosedException;

    /**
     * Returns if the requests succeeded or failed and with what status code.
     *
     * @param request  the request parameters, the type of request (HTTP GET, POST, PUT, DELETE)
     *            and the path to the resource
     * @param response the basic object to send a response back to the client
     * @return an integer as defined in {@code HttpServletResponse}, i.e.
     *        {@linkplain javax.servlet.http.HttpServletResponse#SC_OK} etc.
     * @throws ContentNotDisclosedException thrown if the Content cannot be accessed
     */
    int doPost(final HttpServletRequest request,
               final HttpServletResponse response) throws ContentNotDisclosedException;

    /**
     * Returns if the requests succeeded or failed and with what status code.
     *
     * @param request  the request parameters, the type of request (HTTP GET, POST, PUT, DELETE)
     *            and the path to the resource
     * @param response the basic object to send a response back to the client
     * @return an integer as defined in {@code HttpServletResponse}, i.e.
     *        {@linkplain javax.servlet.http.HttpServletResponse#SC_OK} etc.
     * @throws ContentNotDisclosedException thrown if the Content cannot be accessed
     */
    int doPut(final HttpServletRequest request,
              final HttpServletResponse response) throws ContentNotDisclosedException;

    /**
     * Returns if the requests succeeded or failed and with what status code.
     *
     * @param request  the request parameters, the type of request (HTTP GET, POST, PUT, DELETE)
     *            and the path to the resource
     * @param response the basic object to send a response back to the client
     * @return an integer as defined in {@code HttpServletResponse}, i.e.
     *        {@linkplain javax.servlet.http.HttpServletResponse#SC_OK} etc.
     * @throws ContentNotDisclosedException thrown if the Content cannot be accessed
     */
    int doDelete(final HttpServletRequest request,
                 final HttpServletResponse response) throws ContentNotDisclosedException;

}
