/*
 * Copies the client's address, host name and port from the servlet request into a new map under
 * the "request." prefix, turning the port into a string.
 */
package com.galdalor.portal.targeting.api.impl;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RemoteHostRequestAnalyzer implements RequestAnalyzer {
	public final static String REQUEST_DOT = "request.";

	@Override
	public Map<String, String> buildRequestMap(HttpServletRequest request, String portalName) {
		// The request must not be null; all three keys are always written, even when a getter
		// returns null.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put(REQUEST_DOT+"remoteAddr", request.getRemoteAddr());
		requestMap.put(REQUEST_DOT+"remoteHost", request.getRemoteHost());
		requestMap.put(REQUEST_DOT+"remotePort", String.valueOf(request.getRemotePort()));
		return requestMap;
	}

}
