/*
 * Rejects the exchange when the party-id header set by UserContextPopulatingProcessor is null or
 * empty. It writes a 401 status and a JSON error body to the out message, then sets ROUTE_STOP so
 * the route ends there.
 */
package com.galdalor.portal.integration.shared;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Handles user authentication check. Stops route processing, and provides error
 * response to client if user is not authenticated.
 */
public class AuthenticationValidatingProcessor implements Processor {

	private static final String USER_AUTHENTICATION_ERROR_MESSAGE = "The user is either not authenticated or the corresponding Party context is not set.";

	public void process(Exchange exchange) throws Exception {
		String partyId = exchange.getIn().getHeader(Constants.CONTEXT_PARAMETER_PARTY_ID, String.class);
		if (Strings.isNullOrEmpty(partyId)) {
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, HttpServletResponse.SC_UNAUTHORIZED);
			exchange.getOut().setBody(constructErrorResponse());
			exchange.setProperty(Exchange.ROUTE_STOP, Boolean.TRUE);
		}
	}

	/**
	 * Produces {"errors" : [{"code" : 101, "message" : "..."}]} with the fixed message inserted.
	 */
	private static String constructErrorResponse() {
		return String.format("{\"errors\" : [{\"code\" : 101, \"message\" : \"%s\"}]}",
				USER_AUTHENTICATION_ERROR_MESSAGE);
	}

}
