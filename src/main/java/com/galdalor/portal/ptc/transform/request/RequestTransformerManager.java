package com.galdalor.portal.ptc.transform.request;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.element.RequestTransformConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.util.List;

/**
 * Runs the configured request transformers in list order on one shared request, so each
 * transformer sees the changes made by the ones before it.
 */
public class RequestTransformerManager {
    
    private static final StrictLogger log = LoggerFactory.MP.logger(RequestTransformerManager.class);

    /**
     * <p>Executes a list of {@link com.galdalor.portal.ptc.transform.request.RequestTransformer}s on the given
     * {@link MutableProxyRequest}.
     * 
     * @param requestTransformConfigList    List of {@link RequestTransformConfig} to be executed
     * @param proxyContext                  MutableProxyContext to be used for the request transformation
     * @param proxyRequest                  MutableProxyRequest to be transformed       
     */
    public void executeRequestTransformChain(
            List<RequestTransformConfig> requestTransformConfigList,
            MutableProxyContext proxyContext, MutableProxyRequest proxyRequest) {

        // The guard keeps the size lookup and string building off the path when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            log.debug("---------- Executing " + requestTransformConfigList.size()
                    + " Request Transformers ------------------------------------");
        }
        for (RequestTransformConfig requestTransformConfig : requestTransformConfigList) {
            if (log.isDebugEnabled()) {
                log.debug(PtcLoggingUtils.getLoggableRequestTransformer(requestTransformConfig).toString());
            }
            // No exception is caught here, so a failing transformer stops the chain and the later
            // transformers never run.
            requestTransformConfig.getTransform().transform(proxyContext, proxyRequest);
        }
    }
    
}
