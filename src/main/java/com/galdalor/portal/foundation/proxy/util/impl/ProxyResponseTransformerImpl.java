package com.galdalor.portal.foundation.proxy.util.impl;

import com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer;
import com.galdalor.portal.foundation.proxy.util.ResponseCodeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.io.IOUtils;

/**
 * Default implementation of proxy response transformer.It filters out the header "Transfer-Encoding".
 * 
 *
 */
public class ProxyResponseTransformerImpl implements ProxyResponseTransformer {
	
	private final Map<String,List<String>> headersToAdd = new HashMap<String, List<String>>();
	private final Set<String> headersToRemove = new HashSet<String>();
	private final Map<Integer,ResponseCodeHandler> responseCodeHandlers = new HashMap<Integer, ResponseCodeHandler>();

	/**
	 * Creates a response transformer that filters out the Transfer-Encoding header
	 */
	public ProxyResponseTransformerImpl() {
		// Transfer-Encoding is dropped because the body is fully copied again by the servlet
		// container, which decides its own framing.
		headersToRemove.add("Transfer-Encoding");
	}

				
	/* (non-Javadoc)
	 * @see com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer#addHeaderToAdd(java.lang.String, java.lang.String)
	 */
	@Override
	public void addHeaderToAdd(String pHeaderName, String pHeaderValue) {
		List<String> headerValueList = headersToAdd.get(pHeaderName);
		if (headerValueList == null) {
			headerValueList = new ArrayList<String>();
			headersToAdd.put(pHeaderName, headerValueList);
		}
		headerValueList.add(pHeaderValue);
	}

	/* (non-Javadoc)
	 * @see com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer#addHeaderToRemove(java.lang.String)
	 */
	@Override
	public void addHeaderToRemove(String pHeaderName) {
		headersToRemove.add(pHeaderName);
	}








	/* (non-Javadoc)
	 * @see com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer#putResponseCodeHandler(java.lang.Integer, com.galdalor.portal.foundation.proxy.util.ResponseCodeHandler)
	 */
	@Override
	public void putResponseCodeHandler(Integer responseCode, ResponseCodeHandler handler) {
		// A later handler for the same code replaces the earlier one.
		responseCodeHandlers.put(responseCode, handler);
	}

	/* (non-Javadoc)
	 * @see com.galdalor.portal.foundation.proxy.util.ProxyResponseTransformer#transform(org.apache.commons.httpclient.HttpMethod, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void transform(HttpMethod pHttpResponse, HttpServletResponse pServletResponse) throws IOException {
		// The status and headers must be set before the body is written, because writing can
		// commit the response and later changes are then ignored.
		transformResponseCode(pHttpResponse, pServletResponse);
		transformHeaders(pHttpResponse, pServletResponse);
		copyBody(pHttpResponse, pServletResponse);
		
	}


	/**
	 * Transforms the response code
	 * @param httpResponse 
	 * @param servletResponse
	 */
	private void transformResponseCode(HttpMethod httpResponse, HttpServletResponse servletResponse) {

		// The lookup autoboxes the int status to match the Integer key; codes without a handler
		// pass through unchanged.
		ResponseCodeHandler handler = responseCodeHandlers.get(httpResponse.getStatusCode());
		int responseCode;
		if (handler != null) {
			responseCode = handler.getStatus(httpResponse);
		} else {
			responseCode = httpResponse.getStatusCode();
		}
		servletResponse.setStatus(responseCode);
	}
	
	/**
	 * Copies all headers from the remote (target) server response to the servlet response 
	 * minus the headers configured to be removed as well as adding addional headers
	 * @param pHttpResponse
	 * @param pServletResponse
	 */
	private void transformHeaders(HttpMethod pHttpResponse, HttpServletResponse pServletResponse) {
		for (Header header : pHttpResponse.getResponseHeaders()) {
			// The match is case sensitive, so a header must be named exactly as the target sends
			// it to be filtered out.
			if (!headersToRemove.contains(header.getName())) {
				pServletResponse.addHeader(header.getName(), header.getValue());
			}
		}

		for (String headerName : headersToAdd.keySet()) {
			for (String headerValue : headersToAdd.get(headerName)) {
				pServletResponse.addHeader(headerName,headerValue);
			}
			
			
		}
	}
	

	/**
	 * Copies the body from the remote server response to the servlet response 
	 * @param pMethod
	 * @param pResponse
	 * @throws IOException
	 */
	private void copyBody(HttpMethod pMethod, HttpServletResponse pResponse) throws IOException {

		InputStream responseBody = null;
		try {
			// A null stream means the target sent no body; the servlet response is then left
			// empty.
			responseBody = pMethod.getResponseBodyAsStream();
			if (responseBody != null) {
				responseBody = pMethod.getResponseBodyAsStream();
				IOUtils.copy(responseBody, pResponse.getOutputStream());
			}

		} finally {
			if (responseBody != null) {
				// Only the target's stream is closed; the servlet output stream stays open for the
				// container.
				responseBody.close();
			}
		}

	}

	
	
}
