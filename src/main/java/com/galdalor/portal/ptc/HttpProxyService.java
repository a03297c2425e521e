/*
 * Serves one servlet request by proxying it: the request is wrapped, a context is built from it
 * and the proxy service, and the service's response is copied back onto the servlet response. Any
 * exception during building or processing is passed, together with whatever objects exist so far,
 * to the error handler from ProxyServiceLocator, and no response is written after that. Output is
 * sent either as the full status, headers and raw bytes or, when the context's internal
 * "contentOnly" parameter is true, as the body text alone.
 */
package com.galdalor.portal.ptc;

import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.context.ProxyContextFactory;
import com.galdalor.portal.ptc.error.ErrorEvent;
import com.galdalor.portal.ptc.error.ErrorHandler;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.request.ProxyRequestFactory;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.ProxyResponse;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Http proxy service.
 */
public class HttpProxyService {

	/**
	 * Name of the internal context parameter that switches sendResponse to body-only output.
	 */
	public static final String CONTENT_ONLY = "contentOnly";

	private final ProxyRequestFactory proxyRequestFactory;
	private final ProxyContextFactory proxyContextFactory;
	private final ProxyService proxyService;

	public HttpProxyService(ProxyService pProxyService,
			ProxyContextFactory pProxyContextFactory, ProxyRequestFactory pProxyRequestFactory) {
		this.proxyService = pProxyService;
		this.proxyRequestFactory = pProxyRequestFactory;
		this.proxyContextFactory = pProxyContextFactory;
	}

	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		MutableProxyRequest mutableProxyRequest = null;
		MutableProxyResponse proxyResponse = null;
		MutableProxyContext mutableProxyContext = null;
		
		try {
			// Each step needs the result of the one before, so a failure leaves the later
			// variables null, and the error event may then carry a null request, context or
			// response.
			mutableProxyRequest = proxyRequestFactory.createMutableProxyRequest(request);
			mutableProxyContext = proxyContextFactory.createMutableProxyContext(mutableProxyRequest, proxyService);
			proxyResponse = proxyService.process(mutableProxyContext, mutableProxyRequest);
		} catch (Exception e) { // NOSONAR: any failure is handed to the error handler
			sendError(mutableProxyRequest, proxyResponse, mutableProxyContext, response, e);
			return;
		}
		// This call sits outside the try block, so an IOException while writing is not handed to
		// the error handler but is thrown to the caller.
		sendResponse(mutableProxyContext, proxyResponse, response);
	}

	private void sendResponse(MutableProxyContext mutableProxyContext,
			MutableProxyResponse proxyResponse, HttpServletResponse response)
			throws IOException {
		
		String contentOnlyParam = mutableProxyContext.getInternalParameterValue(CONTENT_ONLY);
		// Boolean.valueOf returns true only for "true", ignoring case; a missing parameter or any
		// other value means full output.
		boolean contentOnly = Boolean.valueOf(contentOnlyParam);

		if (!contentOnly) {
			response.setStatus(proxyResponse.getStatusCode());

			for (Header header : proxyResponse.getHeaders()) {
				String headerName = header.getName(); 
				List<String> headerValues = header.getValues();
				// addHeader keeps each value of a multi-valued header as a separate header.
				for (String headerValue : headerValues) {
					response.addHeader(headerName, headerValue);
				}
			}

			byte[] responseBodyBytes = proxyResponse.getBodyBytes();
            response.getOutputStream().write(responseBodyBytes);
			response.flushBuffer();
		} else {
			// In this mode the status and headers are not copied, and the body goes through the
			// writer as text, so the servlet's character encoding applies.
			response.getWriter().write(proxyResponse.getBody());
		}
	}

	private void sendError(final ProxyRequest proxyRequest,
			final ProxyResponse proxyResponse,
			final ProxyContext proxyContext,
			final HttpServletResponse response,
			final Exception exception) {
		// The handler is looked up on each error rather than held in a field.
		ErrorHandler errorHandler = ProxyServiceLocator.getErrorHandler();
		ErrorEvent errorEvent = new ErrorEvent(proxyRequest, proxyResponse, proxyContext, exception, response);
		errorHandler.handleError(errorEvent);
	}
}
