/*
 * Declares one operation that handles a servlet request by writing its response, possibly throwing
 * IOException.
 */
package com.galdalor.portal.foundation.business.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PtcBusinessService {
    
    void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;
    
}
