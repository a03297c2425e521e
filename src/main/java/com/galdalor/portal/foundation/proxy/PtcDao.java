package com.galdalor.portal.foundation.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards a portal request to the PTC system, keeping the rest of the path and the query.
 */
public interface PtcDao {

    /**
     * simply takes the servlet request and passes the path onward
     *
     * @throws IOException
     */
    void handleRequest(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse) throws IOException;

}
