package com.galdalor.portal.ptc.filter.response;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.element.ResponseFilterConfig;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.ProxyResponse;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.util.List;

/**
 * Executes response filters configured for certain proxy mapping.
 */
public class ResponseFilterManager {

    /**
     * Logger.
     */
    private static final StrictLogger log = LoggerFactory.MP.logger(ResponseFilterManager.class);

    /**
     * Executes configured filter chain in the order it is defined in configuration file.
     *
     * @param responseFilterConfigList List of response filter configurations.
     * @param proxyContext             context of the proxy callee application.
     * @param proxyRequest             all information about an incoming proxy request.
     * @param proxyResponse            an immutable output from the previous filter in the chain.
     */
    public void executeResponseFilterChain(
            List<ResponseFilterConfig> responseFilterConfigList,
            ProxyContext proxyContext,
            ProxyRequest proxyRequest,
            ProxyResponse proxyResponse) {
        // Guarded so the list size and the concatenated message are only built when debug output
        // is on; a null list fails at the loop rather than here.
        if (log.isDebugEnabled()) {
            log.debug("---------- Executing "
                    + responseFilterConfigList.size() + " Response Filters ----------------------------------------");
        }

        // Filters run one after another on the same response object, so each sees what earlier
        // filters changed; an empty list leaves the response untouched, and an exception from one
        // filter stops the rest.
        for (ResponseFilterConfig responseFilterConfig : responseFilterConfigList) {
            if (log.isDebugEnabled()) {
                log.debug(PtcLoggingUtils.getLoggableResponseFilter(responseFilterConfig).toString());
            }
            // The filter instance is held by its configuration entry, so the same instance serves
            // every request using this mapping.
            ResponseFilter responseFilter = responseFilterConfig.getFilter();
            responseFilter.filter(proxyContext, proxyRequest, proxyResponse);
        }
    }
}
