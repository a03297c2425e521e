/*
 * Builds ProxyImpl instances, each with its own new default request and response transformers, and
 * optionally attaches credentials.
 */
package com.galdalor.portal.foundation.proxy.util.impl;

import com.galdalor.portal.foundation.proxy.util.Proxy;
import com.galdalor.portal.foundation.proxy.util.ProxyRequestTransformer;
import com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer;

import java.net.URISyntaxException;

import org.apache.commons.httpclient.Credentials;

/**
 * Factory for creating a Proxy.
 * 
 *
 */
public final class ProxyFactory {
	private ProxyFactory() {
		
	}
	
	/**
	 * 
	 * @param pUrl
	 * @return a proxy with the default request and response transformers
	 * @throws URISyntaxException
	 */
	public static Proxy createProxy(String pUrl) throws URISyntaxException {
		ProxyRequestTransformer requestTransformer = new ProxyRequestTransformerImpl();
		ProxyResponseTransformer responseTransformer = new ProxyResponseTransformerImpl();
		// The URL is only stored here; ProxyImpl parses it in send, so a malformed URL surfaces
		// there as MalformedProxyUriException.
		return new ProxyImpl(requestTransformer,responseTransformer,pUrl);
	}
	
	public static Proxy createAuthenticatedProxy(String pUrl,Credentials pCredentials) throws URISyntaxException {
		Proxy proxy = createProxy(pUrl);
		// Preemptive authentication stays off; callers must enable it on the returned proxy.
		proxy.setCredentials(pCredentials);
		return proxy;
	}
}
