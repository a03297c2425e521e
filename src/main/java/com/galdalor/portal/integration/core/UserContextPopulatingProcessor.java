/*
 * Reads caller details from the servlet request held in the exchange header and merges them into
 * the inbound message headers: remote user, client address, session id, User-Agent and the
 * session's party id. prepareUserContextParameters builds the map from the three helper methods,
 * and process copies it over. Entries with no value are stored as null.
 */
package com.galdalor.portal.integration.core;

import com.galdalor.portal.integration.shared.Constants;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Populates header parameters with user context values - User Agent, Session,
 * Location, Remote user, Party id etc.
 */
public class UserContextPopulatingProcessor implements Processor {

	static final String REQUEST_ATTRIBUTE_PARTY_ID = "partyId";
	static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	static final String HTTP_HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
	static final String CONTEXT_PARAMETER_USER_AGENT = "BackbaseUserAgent";
	static final String CONTEXT_PARAMETER_USER_SESSION_ID = "BackbaseUserSessionId";
	static final String CONTEXT_PARAMETER_USER_LOCATION = "BackbaseUserLocation";
	static final String CONTEXT_PARAMETER_USER = "BackbaseUser";

	public void process(Exchange exchange) throws Exception {
		HttpServletRequest request = exchange.getIn().getHeader(Exchange.HTTP_SERVLET_REQUEST,
				HttpServletRequest.class);
		// putAll overwrites any existing header of the same name. The request must be present,
		// since prepareUserContextParameters reads it without a null check.
		exchange.getIn().getHeaders().putAll(prepareUserContextParameters(request));
	}

	Map<? extends String, ? extends Object> prepareUserContextParameters(HttpServletRequest request) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put(CONTEXT_PARAMETER_USER, request.getRemoteUser());
		headers.put(CONTEXT_PARAMETER_USER_LOCATION, getOriginalRemoteAddress(request));
		headers.put(CONTEXT_PARAMETER_USER_SESSION_ID, getSessionId(request));
		headers.put(CONTEXT_PARAMETER_USER_AGENT, request.getHeader(HTTP_HEADER_USER_AGENT));
		headers.put(Constants.CONTEXT_PARAMETER_PARTY_ID, getPartyId(request));
		return headers;
	}

	/**
	 * Prefers the first X-Forwarded-For header line over the socket address. A comma-separated
	 * chain in that line is returned unchanged as one string.
	 */
	String getOriginalRemoteAddress(final HttpServletRequest request) {
		String remoteAddress = request.getRemoteAddr();

		Enumeration<String> forwardedFor = request.getHeaders(HTTP_HEADER_X_FORWARDED_FOR);
		if (forwardedFor.hasMoreElements()) {
			remoteAddress = forwardedFor.nextElement();
		}

		return remoteAddress;
	}

	String getSessionId(final HttpServletRequest request) {
		// Passing false keeps a session from being created just to read its id, so requests
		// without a session yield null.
		final HttpSession session = request.getSession(false);
		return (session != null) ? session.getId() : null;
	}

	private static String getPartyId(final HttpServletRequest request) {
		String partyId = null;
		final HttpSession session = request.getSession(false);
		if (session != null) {
			// The attribute is cast to String, so a value of any other type throws
			// ClassCastException.
			partyId = (String) session.getAttribute(REQUEST_ATTRIBUTE_PARTY_ID);
		}
		return partyId;
	}
}
