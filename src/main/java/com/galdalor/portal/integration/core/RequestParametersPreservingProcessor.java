/*
 * Turns the servlet request carried as the message body into a JSON object that maps each
 * parameter name to its list of values. It stores that text in the preservedParemeters header so
 * later steps can still read the original parameters.
 */
package com.galdalor.portal.integration.core;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class RequestParametersPreservingProcessor implements Processor {

	static final String PRESERVED_PARAMETERS_NAME = "preservedParemeters";

	public void process(Exchange exchange) throws Exception {

		HttpServletRequest httpRequest = exchange.getIn().getBody(HttpServletRequest.class);
		// When the body cannot be read as a servlet request, no header is set.
		if (httpRequest != null) {

			// Retrieve all request parameters
			Enumeration<String> names = httpRequest.getParameterNames();

			// Iterate parameters and their values
			Map<String, List<String>> parameters = new HashMap<String, List<String>>();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String[] value = httpRequest.getParameterValues(name);
				// Repeated names keep all their values in order, so a=1&a=2 becomes "a":["1","2"].
				parameters.put(name, Arrays.asList(value));
			}

			// Store parameters to Message header for preserving purposes
			String preservedParameters = JSONObject.fromObject(parameters).toString();
			exchange.getIn().setHeader(PRESERVED_PARAMETERS_NAME, preservedParameters);
		}
	}

}
