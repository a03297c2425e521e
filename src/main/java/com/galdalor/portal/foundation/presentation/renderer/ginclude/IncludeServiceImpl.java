/*
 * Fetches the content of an include as a string along one of three paths, chosen by request type.
 * External includes go through an HTTP exchange with RestTemplate. Proxy includes go to the PTC
 * business service, which writes into an in-memory response. Internal includes use a servlet
 * include into a response wrapper. External and proxy requests are first checked by
 * checkValidRequest, and the external path builds its URL with IncludeUtils and its headers and
 * body with getHttpEntity.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.PtcBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.wrapper.BackbaseHttpServletResponseWrapper;
import com.galdalor.portal.foundation.presentation.wrapper.ThreadLocalResponseWrapperFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class IncludeServiceImpl implements IncludeService {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(IncludeServiceImpl.class);

    private final RestTemplate restTemplate;
    private final PtcBusinessService ptcBusinessService;

    @Autowired
    public IncludeServiceImpl(@Qualifier("restTemplateForProcessor") RestTemplate pRestTemplate,
                              @Qualifier("ptcBusinessService") PtcBusinessService pPtcBusinessService) {
        restTemplate = pRestTemplate;
        ptcBusinessService = pPtcBusinessService;
    }

    @Override
    public String invoke(IncludeRequest includeRequest) throws URISyntaxException, ServletException, IOException {

        // The casts assume PROXY and EXTERNAL come only from ExternalIncludeRequest and INTERNAL
        // only from InternalIncludeRequest.
        switch (includeRequest.getIncludeRequestType()) {
            case PROXY:
                return invokeProxy((ExternalIncludeRequest) includeRequest);
            case EXTERNAL:
                return invokeExternal((ExternalIncludeRequest) includeRequest);
            case INTERNAL:
                return invokeInternal((InternalIncludeRequest) includeRequest);
            default:
                throw new FoundationRuntimeException("Included request has no type");
        }

    }

    private String invokeExternal(ExternalIncludeRequest includeRequest) throws URISyntaxException {

        checkValidRequest(includeRequest);

        final String requestUrl = IncludeUtils.getUrlWithParameters(includeRequest.getRemoteResourceUrl(), includeRequest.getGetParameters());

        HttpEntity<Map<String, List<String>>> requestEntity = getHttpEntity(includeRequest);

        try {
            // The body is read as bytes so it can be gunzipped when IncludeResponseEntity reports
            // gzip, or else turned into a string.
            final IncludeResponseEntity responseEntity = new IncludeResponseEntity(restTemplate.exchange(new URI(requestUrl), includeRequest.getHttpMethod(), requestEntity, byte[].class));
            if (responseEntity.isGzipped()) {
                return responseEntity.decompress();
            } else {
                return responseEntity.getBodyAsString();
            }
        } catch (RestClientException e) {
            LOGGER.error(LogEvents.ERROR.INCLUDE_SERVICE_ERROR_RESPONSE, requestUrl, e.getMessage());
            throw e;
        }
    }

    /**
     * Copies every header from the request; only non-GET methods send the POST parameter map as
     * the body.
     */
    private HttpEntity<Map<String, List<String>>> getHttpEntity(ExternalIncludeRequest includeRequest) {
        HttpHeaders headers = new HttpHeaders();

        for (String headerName : includeRequest.getHeaders().keySet()) {
            headers.put(headerName, includeRequest.getHeaders().get(headerName));
        }

        HttpEntity<Map<String, List<String>>> requestEntity;
        if (includeRequest.getHttpMethod() == HttpMethod.GET) {
            requestEntity = new HttpEntity<Map<String, List<String>>>(headers);
        } else {
            requestEntity = new HttpEntity<>(includeRequest.getPostParameters(), headers);
        }
        return requestEntity;
    }

    private String invokeProxy(ExternalIncludeRequest includeRequest) {

        checkValidRequest(includeRequest);
        // The business service writes into this in-memory response rather than the real one, so
        // its body can be returned as a string.
        IncludeHttpServletResponse httpResponse = new IncludeHttpServletResponse();
        try {
            ptcBusinessService.handleRequest(includeRequest, httpResponse);

            // A status of 400 or above becomes an exception unless the request asks for custom
            // error handling, in which case the error body is returned as content.
            if(httpResponse.getStatusCode() >= 400 && !includeRequest.isCustomErrorHandling()) {
                throw new FoundationRuntimeException("PTC exception code: " + httpResponse.getStatusCode());
            }
            return httpResponse.getBody();
        } catch (IOException e) {
            throw new FoundationRuntimeException(e);
        }

    }

    private String invokeInternal(InternalIncludeRequest internalIncludeRequest) throws ServletException, IOException {
        // The dispatcher is found by the wrapper's overridden URI and given the wrapper itself, so
        // the included resource sees the include's path and merged parameters; setRequestURI and
        // initializeFields must have run first.
        final BackbaseHttpServletResponseWrapper responseWrapper = ThreadLocalResponseWrapperFactory.createResponseWrapper();
        internalIncludeRequest.getRequestDispatcher(internalIncludeRequest.getRequestURI()).include(internalIncludeRequest, responseWrapper);
        return responseWrapper.getResult();
    }

    /**
     * Rejects a GET with POST parameters because getHttpEntity sends no body on a GET, so those
     * parameters would go nowhere.
     */
    private void checkValidRequest(ExternalIncludeRequest request) {
        if(request.getHttpMethod() == HttpMethod.GET && request.getPostParameters().size() > 0) {
            throw new IllegalArgumentException("cannot perform a GET request having POST parameters; request=[" + request + "]");
        }
    }
}
