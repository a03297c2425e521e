package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import com.galdalor.portal.foundation.presentation.wrapper.BackbaseHttpServletResponseWrapper;
import com.galdalor.portal.foundation.presentation.wrapper.ThreadLocalResponseWrapperFactory;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response handed to the PTC proxy for a proxied g:include: the body is collected in memory (through a
 * {@link BackbaseHttpServletResponseWrapper} of the current response, so nothing reaches the client) and the status
 * is kept for the caller.
 */
public class IncludeHttpServletResponse extends HttpServletResponseWrapper {

    /**
     * Stays 200 when nothing sets a status.
     */
    private int statusCode = HttpServletResponse.SC_OK;

    /**
     * Needs {@link ThreadLocalResponseWrapperFactory#initialize(HttpServletResponse)} to have run on this thread.
     */
    public IncludeHttpServletResponse() {
        super(ThreadLocalResponseWrapperFactory.createResponseWrapper());
    }

    @Override
    public void setStatus(final int sc) {
        // Status and error calls are only recorded, never passed on, so the user's response keeps
        // its own status, and sendError commits nothing; messages are dropped.
        statusCode = sc;
    }

    @Override
    @Deprecated
    public void setStatus(final int sc, final String sm) {
        statusCode = sc;
    }

    @Override
    public void sendError(final int sc) {
        statusCode = sc;
    }

    @Override
    public void sendError(final int sc, final String msg) {
        statusCode = sc;
    }

    @Override
    public int getStatus() {
        return statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return everything written to the response
     */
    public String getBody() {
        // The cast relies on the wrapped response still being the one set in the constructor.
        return ((BackbaseHttpServletResponseWrapper) getResponse()).getResult();
    }
}
