/*
 * Fetches a resource over plain HTTP with a GET request and hands the body back as an input
 * stream. Each load asks the provider for an HttpClient, executes the request and reads the whole
 * response body into a string. For status 200 it wraps that string in a stream using the response
 * charset. Other statuses raise a ResourceLoaderException describing status, headers and body,
 * while I/O failures become ResourceNotReadableException.
 */
package com.galdalor.portal.ptc.common.resource.impl;

import com.galdalor.portal.ptc.common.dependency.Provider;
import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceLoaderException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

/**
 * Loads a path from an absolute URL.
 * 
 */
public class WebResourceLoader implements ResourceLoader {

	public   static final String PREFIX = "http://";

	@Override
	public boolean canLoadResourceFrom(String path) {
		return path != null && path.startsWith(PREFIX);
	}

	// -------------------------------------------------------------------------
	
	/**
	 * HTTP client used for loading external resources.
	 */
	private final Provider<HttpClient> httpClientProvider;

	/**
	 * Creates a class able to fetch remote files given a path.
	 * 
	 * @param httpClientProvider
	 *            http client used for loading external resources; can't be
	 *            <code>null</code>
	 */
	public WebResourceLoader(Provider<HttpClient> httpClientProvider) {
		if (httpClientProvider == null) {
			throw new NullPointerException("httpClientProvider");
		}
		this.httpClientProvider = httpClientProvider;
	}

	// -------------------------------------------------------------------------

	@Override
	public InputStream loadResource(String url)
            throws IllegalResourcePathException, ResourceNotFoundException, ResourceNotReadableException {

		// loadResource does not check the prefix itself; the URL is handed straight to GetMethod.
		GetMethod method = new GetMethod(url);

		try {
			return tryLoadResource(url, method);
		} catch (IOException e) {
			// Network or protocol failures from tryLoadResource arrive here; the URL goes into the
			// message and the cause is kept, but no resource path is set on this exception.
			throw new ResourceNotReadableException("could not read from remote web server at ["
					+ url + "]", e);
		}
	}

	// -------------------------------------------------------------------------
	
	private InputStream tryLoadResource(String url, GetMethod method) throws IOException {

		HttpClient httpClient = httpClientProvider.get();

		httpClient.executeMethod(method);
		
		int statusCode = method.getStatusCode();
		// The body is read before the status test so that it can be included in the error message
		// for a non-200 response.
		String responseBody = method.getResponseBodyAsString();
		if (statusCode == HttpStatus.SC_OK) {
			return IOUtils.toInputStream(responseBody, method.getResponseCharSet());
		} else {
			List<Header> headers = Arrays.asList(method.getResponseHeaders());

			ResourceLoaderException resourceLoaderException = new ResourceLoaderException(
					"could not read from remote web server at [" + url + "]: " + "statusCode=["
							+ statusCode + "], headers=[" + headers + "], responseBody=["
							+ responseBody + "]");
			resourceLoaderException.setResourcePath(url);
			throw resourceLoaderException;
		}
	}

	// -------------------------------------------------------------------------
	
}
