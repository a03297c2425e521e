/*
 * Relays a request to the PTC address held in LocalSystem.PTC_URL through an unauthenticated
 * proxy. It rebuilds the full request URL, replaces this application's "/proxy" base URL in it
 * with that address, and sends the request. A malformed proxy URI or a URI syntax error is logged
 * and rethrown as FoundationConfigurationException; an IOException is logged and rethrown
 * unchanged.
 */
package com.galdalor.portal.foundation.proxy.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.commons.utils.LocalSystem;
import com.galdalor.portal.foundation.proxy.PtcDao;
import com.galdalor.portal.foundation.proxy.logger.LogEvents;
import com.galdalor.portal.foundation.proxy.util.Proxy;
import com.galdalor.portal.foundation.proxy.util.impl.ProxyFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Component
public class PtcDaoImpl implements PtcDao {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PtcDaoImpl.class);

	@Override
	public void handleRequest(HttpServletRequest pServletRequest, HttpServletResponse pServletResponse) throws IOException {
		try {
			// Rebuilds the full URL of the incoming request, including its path and query string.
			String originalUrl = ServletUriComponentsBuilder.fromRequest(pServletRequest).build().toString();
			// The base URL of this application's "/proxy" path, which is the prefix to be swapped
			// out.
			String localPtcUrl = ServletUriComponentsBuilder.fromContextPath(pServletRequest).path("/proxy").build().toUriString();
			// For example, base B and PTC_URL P turn "B/a?b=1" into "P/a?b=1". String.replace
			// swaps every occurrence, and if the prefix is absent the URL stays as it is.
			String requestUrl = originalUrl.replace(localPtcUrl, LocalSystem.PTC_URL);
			Proxy proxy = ProxyFactory.createProxy(requestUrl);
			proxy.send(pServletRequest, pServletResponse);
		} catch (MalformedProxyUriException e) {
			LOGGER.error(LogEvents.ERROR.PTC_MALFORMED_URL, e.getMessage());
			throw new FoundationConfigurationException("Incorrect PTC url specified", e);
		} catch (URISyntaxException e) {
			LOGGER.error(LogEvents.ERROR.PTC_URI_SYNTAX, e.getMessage());
			throw new FoundationConfigurationException("Malformed request to PTC", e);
		} catch (IOException ioe) {
			LOGGER.error(LogEvents.ERROR.PTC_PROXY_IOEXCEPTION, ioe.getMessage());
			// Rethrown unchanged, unlike the orchestrator relay, so callers see the original
			// IOException.
			throw ioe;
		}
	}
}
