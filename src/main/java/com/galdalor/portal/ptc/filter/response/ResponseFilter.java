package com.galdalor.portal.ptc.filter.response;

import com.galdalor.portal.ptc.common.Parameterizable;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.ProxyResponse;

/**
 * ResponseFilter implementation interface.
 * Implementation can be plugged to the Proxy service by configuring them in the
 * Proxy global configuration.
 *
 * When request has been processed and response is ready for delivery
 * back to the Portal (e.g. rendered in the previous step) before going
 * back through the servlet filter chain back to the client response filters
 * are executed in configured order.
 *
 * Each response filter gets reference to the ProxyRequest object that contains all
 * information about incoming request processed in the Proxy even though at this
 * point of time it has already been executed.
 * @see Parameterizable
 * @see ResponseFilterManager
 * @see ProxyRequest
 * @see ProxyResponse
 */
public interface ResponseFilter extends Parameterizable {

    /**
     * Method executed during Response filtering phase.
     *
     * @param proxyContext   immutable proxy runtime context
     * @param proxyRequest   http request details
     * @param proxyResponse  previous filter output, response data to be sent to the client.
     */
    void filter(ProxyContext proxyContext, ProxyRequest proxyRequest, ProxyResponse proxyResponse) throws SecurityException;
}
