package com.galdalor.portal.foundation.proxy.util;

import org.apache.commons.httpclient.HttpMethod;

/**
 *Interface for creating an extension point where different implementations can be used under different response codes
 *received from the remote server (target).
 *It allows to adapt the target response code to a different one that is returned back to the client.
 */
public interface ResponseCodeHandler {
	
	/**
	 * 
	 * @param pHttpResponse the response from the target server
	 * @return the status code returned to the client
	 */
	public int getStatus(HttpMethod pHttpResponse);
}
