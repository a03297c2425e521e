/*
 * Request transformer that replaces the target URL of the proxied request with the value
 * configured under the "url" parameter.
 */
package com.galdalor.portal.ptc.transform.request.impl;

import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.transform.request.AbstractRequestTransformer;

public class UrlTransformer extends AbstractRequestTransformer {

    /**
     * Its value is handed to setURL as is, with no checks here.
     */
    public static final String URL = "url";

    @Override
    public void transform(MutableProxyContext proxyContext, MutableProxyRequest proxyRequest) {
        //Set URL as defined by the parameter value for "url"
        proxyRequest.setURL(getParameterValue(URL));
    }
}
