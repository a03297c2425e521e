/*
 * Shared header names, attribute names and response values used by the processors and the servlet.
 */
package com.galdalor.portal.integration.shared;

import javax.servlet.http.HttpServletResponse;

/**
 * Constants used across the application components
 */
public class Constants {

	public static final String SERVICE_DESTINATION_URL = "BackbaseServiceDestinationURL";

	public static final String CONTEXT_PARAMETER_PARTY_ID = "BackbasePartyId";
	/**
	 * Holds the same string as SERVICE_DESTINATION_URL, so both names address one key.
	 */
	public static final String INTEGRATION_REST_SERVICE_URL = "BackbaseServiceDestinationURL";

	public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
	public static final Integer HTTP_SUCCESS_STATUS = HttpServletResponse.SC_OK;

}
