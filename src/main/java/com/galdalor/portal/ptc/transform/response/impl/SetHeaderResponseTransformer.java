/*
 * Overwrites response headers from this transformer's configuration. Each configured parameter's
 * name is taken as a header name, any existing header of that name is removed, and each of the
 * parameter's values is then added as a separate value of that header.
 */
package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.util.Collection;

/**
 * This service can be used as a response transformer implementation.
 * It sets the configured values as response headers, replacing existing ones.
 */
public class SetHeaderResponseTransformer extends AbstractResponseTransformer {

    private static final StrictLogger log = LoggerFactory.MP.logger(SetHeaderResponseTransformer.class);

    @Override
    public void transform(final MutableProxyContext mutableProxyContext,
                          final ProxyRequest proxyRequest,
                          final MutableProxyResponse mutableProxyResponse) {
        if (log.isDebugEnabled()) {
            log.debug("executing response transformer [" + getClass().getName() + "]");
        }

        Collection<Parameter> configurationParameters = getParameters();
        for (Parameter configurationParameter : configurationParameters) {
            String headerName = configurationParameter.getName();

            // Removing first makes the configured values replace the backend's rather than join
            // them; a parameter with an empty value list just drops the header.
            mutableProxyResponse.removeHeader(headerName);

            for (String headerValue : configurationParameter.getValues()) {
                if (log.isDebugEnabled()) {
                    log.debug("set header to response [" + headerName + ", " + headerValue + "]");
                }

                // A null value is sent as an empty string, so the header stays present; values
                // [null, "a"] give two header values, "" and "a".
                if (headerValue == null) {
                    headerValue = "";
                }
                mutableProxyResponse.addHeaderValue(headerName, headerValue);
            }
        }
    }
}
