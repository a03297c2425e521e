/*
 * Request transformer that turns each configured parameter into a request header: the parameter
 * name becomes the header name, and its values replace whatever the proxied request held under
 * that name.
 */
package com.galdalor.portal.ptc.transform.request.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;

import java.util.Collection;

public class SetHeaderRequestTransformer extends AbstractRequestTransformer {

	private static final StrictLogger log = LoggerFactory.MP.logger(SetHeaderRequestTransformer.class);
	
	@Override
	public void transform(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest) {
		if(log.isDebugEnabled())
			log.debug("executing request transformer [" + getClass().getName() + "]");
		Collection<Parameter> parameters = getParameters();
		
    	// A parameter with no values still clears its header, because the removal runs before the
    	// inner loop and that loop then adds nothing.
    	for(Parameter parameter: parameters) {
    		String headerName = parameter.getName();
    		// Remove the header or otherwise
    		// we'll do an "addHeaderValue" making the header value MULTI-value!!
    		mutableProxyRequest.removeHeader(headerName);
    		for(String headerValue: parameter.getValues()) {
    			if(log.isDebugEnabled())
    				log.debug("set header to request [" + headerName + ", " + headerValue + "]");
    			// A null value is stored as an empty string, so the header is still added, with no
    			// content.
    			if(headerValue == null)
    				headerValue = "";
    			mutableProxyRequest.addHeaderValue(headerName, headerValue);
    		}
    	}
	}
}
