package com.galdalor.portal.integration.core.servlet;

import com.galdalor.portal.integration.shared.Constants;
import com.google.common.base.Strings;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.camel.component.http.HttpConsumer;
import org.apache.camel.component.servlet.CamelHttpTransportServlet;

/**
 * Servlet that resolves requests to the appropriate Camel consumer.
 * <p>
 * Servlet understands 2 cases of incoming requests: <br/>
 * a) requests without path info, which go to the default entry point <br/>
 * b) requests prefixed with '/rest', which go to the default REST entry point;
 * the rest of the path (or '/resources' if empty) is stored as the service
 * destination URL request attribute
 * 
 * @see CamelHttpTransportServlet
 */
public class IntegrationServlet extends CamelHttpTransportServlet {
	static final long serialVersionUID = 3378867851593084736L;

	static final String DEFAULT_ENTRYPOINT = "/defaultEntryPoint";
	static final String DEFAULT_REST_ENTRYPOINT = "/defaultRESTEntryPoint";

	static final String REST_URL_PREFIX = "/rest";
	static final String DEFAULT_SERVICE = "/resources";

	private ConcurrentMap<String, HttpConsumer> consumers = new ConcurrentHashMap<String, HttpConsumer>();

	@Override
	protected HttpConsumer resolve(final HttpServletRequest request) {
		// Path info is null when the request matches the servlet mapping exactly.
		String path = request.getPathInfo();
		if (path == null) {
			path = DEFAULT_ENTRYPOINT;
		} else if (path.startsWith(REST_URL_PREFIX)) {
			// replaceFirst takes a regex, but "/rest" has no metacharacters, so only the leading
			// prefix is removed.
			String serviceUrl = path.replaceFirst(REST_URL_PREFIX, "");
			if (Strings.isNullOrEmpty(serviceUrl)) {
				serviceUrl = DEFAULT_SERVICE;
			}

			// Set before the consumer lookup so the routed exchange can read the target service.
			request.setAttribute(Constants.INTEGRATION_REST_SERVICE_URL, serviceUrl);
			path = DEFAULT_REST_ENTRYPOINT;
		}
		// Falls back to the parent lookup when no consumer is registered under the rewritten path.
		HttpConsumer answer = consumers.get(path);
		if (answer == null) {
			answer = super.resolve(request);
		}
		return answer;
	}

	public void connect(HttpConsumer consumer) {
		// Keyed by path, so a later consumer with the same path replaces the earlier one here.
		consumers.put(consumer.getPath(), consumer);
		super.connect(consumer);
	}

	public void disconnect(HttpConsumer consumer) {
		consumers.remove(consumer.getPath());
		super.disconnect(consumer);
	}

}
