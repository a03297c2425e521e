/*
 * Request transformer that overwrites the method of the proxied request with the value configured
 * under the "method" parameter; the proxy context is not used.
 */
package com.galdalor.portal.ptc.transform.request.impl;

import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;

public class MethodTransformer
        extends AbstractRequestTransformer {

    /**
     * Name of the parameter whose single value is passed unchanged to setMethod.
     */
    public static final String METHOD_PARAMETER = "method";
     
    @Override
    public void transform(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest) {
        //Set request method (type) as defined by the parameter value for "method"
        mutableProxyRequest.setMethod(getParameterValue(METHOD_PARAMETER));
    }
    
}
