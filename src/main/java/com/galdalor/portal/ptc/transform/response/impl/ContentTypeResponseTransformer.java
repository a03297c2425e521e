package com.galdalor.portal.ptc.transform.response.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.common.Parameter;
import com.galdalor.portal.ptc.common.Parameterizable;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.transform.response.AbstractResponseTransformer;

import java.util.List;

/**
 * An implementation of the ResponseTransformer based on the {@link AbstractResponseTransformer} class.
 * Its purpose is to set the content-type HTTP header for the proxy response body.
 * The contentType parameter is required, while the charset parameter is optional and defaults
 * to the character encoding of the proxy response, if not set.
 *
 * @see AbstractResponseTransformer
 */
public class ContentTypeResponseTransformer extends AbstractResponseTransformer {

    private static final StrictLogger log = LoggerFactory.MP.logger(ContentTypeResponseTransformer.class);

    private static final String PARAM_CONTENT_TYPE = "contentType";
    private static final String PARAM_CHARSET = "charset";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";


    /**
     * This method prepares the content-type header based on the parameters provided
     *
     * @param mutableProxyContext {@inheritDoc}.
     * @param proxyRequest        {@inheritDoc}.
     * @param mutableProxyResponse    {@inheritDoc}
     */
    @Override
    public void transform(final MutableProxyContext mutableProxyContext,
                          final ProxyRequest proxyRequest,
                          final MutableProxyResponse mutableProxyResponse) {

        // The guard keeps the debug call cheap when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Execute ContentTypeResponseTransformer");
        }

        // required parameter: contentType
        String contentType = getParameter(mutableProxyContext, this, PARAM_CONTENT_TYPE);
        // A missing contentType leaves the response headers untouched; the charset lookup and
        // header write below are skipped entirely.
        if (contentType == null) {
            if (log.isWarnEnabled()) {
                log.warn(LogEvents.WARN.CONTENT_TYPE_NOT_SET, PARAM_CONTENT_TYPE);
            }
            return;
        }

        // optional parameter: charset
        // if not set, charset defaults to the encoding of the response
        String charset = getParameter(mutableProxyContext, this, PARAM_CHARSET);

        // Only a null value triggers the fallback, so an empty configured charset is passed
        // through as given rather than replaced by the response encoding.
        if (charset == null) {
            charset = mutableProxyResponse.getEncoding();
        }

        if (log.isDebugEnabled()) {
            log.debug("Set header [" + HEADER_CONTENT_TYPE + "] where contentType = " + contentType + "; charset = " +
                    charset);
        }

        // set content-type header
        mutableProxyResponse.addContentTypeHeader(contentType, charset);
    }

    /**
     * Gets parameter value: internal or from configuration.
     * The internal parameter is checked first.
     *
     * @param proxyContext   the proxy context
     * @param parameterizable contains the configuration parameters
     * @param paramName      the name of the parameter
     * @return parameter value
     */
    private String getParameter(final ProxyContext proxyContext,
                                final Parameterizable parameterizable,
                                final String paramName) {

        // check internal parameter
        String paramValue = proxyContext.getInternalParameterValue(paramName);

        // if internal parameter was not found, check configuration parameter
        if (paramValue == null) {
            // Reached only when the context holds no internal value, so a per-request internal
            // parameter always overrides the transformer configuration.
            Parameter parameter = parameterizable.getParameter(paramName);

            if (parameter != null) {
                List<String> values = parameter.getValues();
                // A parameter with several values contributes only its first; a null or empty
                // value list yields null, the same as an absent parameter.
                if (values != null && values.size() > 0) {
                    paramValue = values.get(0);
                }
            }
        }

        return paramValue;
    }
}
