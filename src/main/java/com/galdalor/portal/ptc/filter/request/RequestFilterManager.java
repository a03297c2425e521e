/*
 * Runs the configured request filters in list order against the same mutable context and request.
 * Each filter therefore sees any changes made by the filters before it. Nothing here catches
 * exceptions, so the first filter that throws, for example with a SecurityException, stops the
 * chain and the exception goes to the caller.
 */
package com.galdalor.portal.ptc.filter.request;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.element.RequestFilterConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.util.List;

public class RequestFilterManager   {
    private static final StrictLogger log = LoggerFactory.MP.logger(RequestFilterManager.class);

    /**
     * Debug logging prints the filter count and then each filter's configuration before that
     * filter runs. Each filter instance is taken from its config entry.
     */
    public void executeRequestFilterChain(List<RequestFilterConfig> requestFilterConfigList, MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest) {
        if (log.isDebugEnabled()) {
            log.debug("---------- Executing " + requestFilterConfigList.size() + " Request Filters -----------------------------------------");
        }
        for (RequestFilterConfig requestFilterConfig : requestFilterConfigList) {
            if (log.isDebugEnabled()) {
                log.debug(PtcLoggingUtils.getLoggableRequestFilter(requestFilterConfig).toString());
            }
            requestFilterConfig.getFilter().filter(mutableProxyContext, mutableProxyRequest);
        }
    }
}
