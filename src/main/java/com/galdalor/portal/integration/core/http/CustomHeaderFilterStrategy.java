package com.galdalor.portal.integration.core.http;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.component.http.HttpHeaderFilterStrategy;
import org.apache.camel.spi.HeaderFilterStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Filters headers which should be relayed to the underlying, delegate
 * service(s). Only Camel headers configured to be preserved are relayed;
 * external headers are filtered by the delegate strategy.
 */
public class CustomHeaderFilterStrategy implements HeaderFilterStrategy {

	/**
	 * Delegated apache camel default filter strategy
	 */
	private HeaderFilterStrategy delegateFilterStrategy = new HttpHeaderFilterStrategy();

	/**
	 * Set of headers which should be preserved between integration service
	 * invocations
	 */
	private final Set<String> preserveHeaders;

	/**
	 * Constructs filter instance reading parameters from the configuration
	 * 
	 * @param backbaseConfiguration
	 *            Backbase configuration system
	 */
	@Autowired
	public CustomHeaderFilterStrategy(@Qualifier("backbaseConfiguration") BackbaseConfiguration backbaseConfiguration) {
		preserveHeaders = new HashSet<String>();
		for (String header : Arrays.asList(backbaseConfiguration.getStringArray("integration.headersToPreserve"))) {
			// Names are lowercased with a fixed locale so matching ignores case and does not
			// change with the default locale.
			preserveHeaders.add(header.toLowerCase(Locale.ENGLISH));
		}
	}

	public boolean applyFilterToCamelHeaders(String headerName, Object headerValue, Exchange exchange) {

		// Returning true filters the header out, so every Camel header is dropped except
		// configured ones; "X-Trace" matches a configured "x-trace".
		return !preserveHeaders.contains(headerName.toLowerCase(Locale.ENGLISH));
	}

	public boolean applyFilterToExternalHeaders(String headerName, Object headerValue, Exchange exchange) {
		return delegateFilterStrategy.applyFilterToExternalHeaders(headerName, headerValue, exchange);
	}

}
