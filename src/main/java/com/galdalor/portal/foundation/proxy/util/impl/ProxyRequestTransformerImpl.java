package com.galdalor.portal.foundation.proxy.util.impl;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.proxy.util.ProxyRequestTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.io.IOUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Default implementation of proxy request transformer. It filters out the content-length header
 * of the original request; the body is copied into a new request entity instead.
 *
 *
 */
public class ProxyRequestTransformerImpl implements ProxyRequestTransformer {
    private final Map<String, List<String>> headersToAdd = new HashMap<String, List<String>>();
    private final Set<String>  headersToRemove = new HashSet<String>();
    /**
     * Both maps keep every value given for a name, so the same param or header can be sent more
     * than once.
     */
    private final Map<String, List<String>> paramsToAdd;
    private final Set<String>  paramsToRemove;

    /**
     * Creates a request transformer filters out the content-length header
     */
    public ProxyRequestTransformerImpl() {
        // Content-Length is dropped because the body is copied into a new byte entity that carries
        // its own length; keeping the original could send a conflicting second value.
        headersToRemove.add("Content-Length");
        paramsToAdd = new HashMap<String, List<String>>();
        paramsToRemove = new HashSet<String>();
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void addQueryParamToAdd(String pParamName,String pParamValue) {
        // Repeated calls with one name collect all values in order; for example a=1 then a=2 sends
        // both a=1 and a=2.
        List<String>paramValueList = paramsToAdd.get(pParamName);
        if (paramValueList == null) {
            paramValueList = new ArrayList<String>();
            paramsToAdd.put(pParamName, paramValueList);
        }
        paramValueList.add(pParamValue);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void addQueryParamToRemove(String pParamName) {
        paramsToRemove.add(pParamName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeaderToAdd(String pHeaderName,String pHeaderValue) {
        List<String>headerValueList = headersToAdd.get(pHeaderName);
        if (headerValueList == null) {
            headerValueList = new ArrayList<String>();
            headersToAdd.put(pHeaderName, headerValueList);
        }
        headerValueList.add(pHeaderValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeaderToRemove(String pHeaderName) {
        headersToRemove.add(pHeaderName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public URI transformUri(URI pUri, HttpServletRequest pServletRequest) {
        // For POST and PUT the uri passes through unchanged, so added and removed query params
        // have no effect there; the parameters may come from the form body, which is sent as is.
        if (!"POST".equalsIgnoreCase(pServletRequest.getMethod()) && !"PUT".equalsIgnoreCase(pServletRequest.getMethod())) {
            // getParameterMap merges query string and form parameters, so any form params in a GET
            // or DELETE are moved into the query string.
            Map parameterMap = pServletRequest.getParameterMap();

            List<NameValuePair> params = transformParams(parameterMap);
            // Only scheme, host, port and path are kept; user info and fragment of the base uri
            // are dropped, and its own query string is replaced by the rebuilt one. A port of -1
            // means none was given.
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.newInstance().scheme(pUri.getScheme()).host(pUri.getHost())
                            .port(pUri.getPort()).path(pUri.getRawPath());
            for (NameValuePair param : params) {
                try {
                    // exclude the previous build params from being encoded, otherwise for example '+' will be considered like '%20'
                    // and will be expected as white space
                    uriBuilder.queryParam(UriUtils.encodeQueryParam(param.getName(), "UTF-8"), UriUtils.encodeQueryParam(param.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new FoundationRuntimeException(e.getMessage(), e);
                }
            }
            // build(true) marks the components as already encoded, so the values encoded above are
            // not encoded a second time.
            return uriBuilder.build(true).toUri();
        }
        return pUri;
    }

    /**
     *
     * Adds headers to request and removes some headers as requested.
     *
     * @param pServletRequest The servlet request
     * @param pHttpRequest The http request.
     */
    private void transformHeaders(HttpServletRequest pServletRequest, HttpMethod pHttpRequest) {
        copyHeaders(pServletRequest, pHttpRequest);
        // Removal runs after the copy and before the additions, so a header both removed and added
        // ends up with only the added values.
        removeHeaders(pHttpRequest);
        addHeaders(pHttpRequest);

    }

    /**
     * Copy all the headers from the servlet request to the http request
     *
     * @param pServletRequest
     * @param pHttpRequest
     */
    private void copyHeaders(HttpServletRequest pServletRequest, HttpMethod pHttpRequest) {
        @SuppressWarnings("unchecked")
        Enumeration<String> headerNames = pServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            @SuppressWarnings("unchecked")
            Enumeration<String> headers = pServletRequest.getHeaders(headerName);
            while (headers.hasMoreElements()) {
                String header = headers.nextElement();
                pHttpRequest.addRequestHeader(headerName, header);
            }
        }
    }

    /**
     * Adds headers from the headersToAdd map
     *
     * @param pHttpRequest The http request
     */
    private void addHeaders(HttpMethod pHttpRequest) {
        // HashMap order means added headers are not sent in insertion order across names; values
        // for one name keep their order.
        for (String headerName : headersToAdd.keySet()) {
            for (String headerValue : headersToAdd.get(headerName)) {
                pHttpRequest.addRequestHeader(headerName, headerValue);
            }


        }
    }

    /**
     * In case the original request had headers we don't want to add to the new request, we go
     * over the filter and remove them from the new http request
     *
     * @param pHttpRequest The http request
     */
    private void removeHeaders(HttpMethod pHttpRequest) {
        for (String headerName : headersToRemove) {
            // This removes every copied header with that name.
            pHttpRequest.removeRequestHeader(headerName);
        }
    }

    /**
     *
     * Copies the body from the servlet request to the http request
     *
     * @param pServletRequest The servlet request
     * @param pHttpMethod The new http request to be sent to the target server.
     * @throws IOException If an error occurs trying to read the servlet request body.
     */
    private void copyBody(HttpServletRequest pServletRequest, EntityEnclosingMethod pHttpMethod) throws IOException {
        final InputStream inputStream = pServletRequest.getInputStream();
        // The whole body is buffered in memory; an empty body gives an empty array, never null.
        final byte[] bytes = IOUtils.toByteArray(inputStream);
        final ByteArrayRequestEntity entity = new ByteArrayRequestEntity(bytes);
        pHttpMethod.setRequestEntity(entity);
    }

    /**
     *
     * Adds parameters received as a parameter to the existing query parameter list
     * as well as taking out the parameters that need to be removed.
     *
     * @param pOriginalParams The original request's parameter map
     * @return A list of NameValuePair that contain the new query parameters to be
     *         sent to the target server.
     */
    @SuppressWarnings("unchecked")
    private List<NameValuePair> transformParams(Map pOriginalParams) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The order is copy, remove, add, so removal only affects original params and an added
        // param is always sent even if its name is also removed.
        params = copyParams(pOriginalParams, params);
        params = removeParams(params);
        params = addParams(params);
        return params;
    }

    /**
     *
     * @param pParamList The list parameters to send
     * @return The same list with the parameters from the paramsToAdd map appended
     */
    private List<NameValuePair> addParams(List<NameValuePair> pParamList) {
        for (Map.Entry<String,List<String>> paramEntry : paramsToAdd.entrySet()) {
            for (String paramValue : paramEntry.getValue()) {
                pParamList.add(new NameValuePair(paramEntry.getKey(),paramValue));
            }
        }
        return pParamList;
    }

    /**
     * From the list of parameters passed by parameter,
     * parameters from the paramsToRemove list are taken out
     * and a list only containing the parameters that we will be allowed to send is populated.
     *
     * The list passed as parameter will not be modified at the end of the execution of this
     * method.
     *
     *
     *
     * @param pParamList The list parameters to send
     * @return The list of parameters we want to send with the filtered out parameters removed.
     */
    private List<NameValuePair> removeParams(List<NameValuePair> pParamList) {
        // A new list is returned and the input is left as it was.
        List<NameValuePair> toSend = new ArrayList<NameValuePair>();
        for (NameValuePair nameValuePair : pParamList) {
            if (! paramsToRemove.contains(nameValuePair.getName())) {
                toSend.add(nameValuePair);
            }
        }
        return toSend;
    }

    /**
     *
     * Receives a list of parameters to send to another server and adds
     * all the parameters in the map passed as a parameter
     *
     *
     * @param pOriginalParams The original request's parameter map
     * @param pParamsToSend
     * @return The list of parameters to send to a third party server.
     */
    private List<NameValuePair> copyParams(Map pOriginalParams, List<NameValuePair> pParamsToSend) {
        Set<Map.Entry> entries = pOriginalParams.entrySet();
        for (Map.Entry entry : entries) {
            Object values = entry.getValue();
            // The servlet API gives each value as a String array; any other type is rejected,
            // since the values could not be read.
            if (values instanceof String[]) {
                for (String value : (String[]) values) {
                    pParamsToSend.add(new NameValuePair((String) entry.getKey(), value));
                }
            } else {
                throw new FoundationRuntimeException("Unexpected Type" + values.getClass().toString());
            }
        }
        return pParamsToSend;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpMethod transform(HttpServletRequest pServletRequest, HttpMethod pHttpRequest) throws IOException {
        transformHeaders(pServletRequest, pHttpRequest);
        // Only POST and PUT carry a body; GET and DELETE methods are not entity enclosing, so
        // their body is never read.
        if (pHttpRequest instanceof EntityEnclosingMethod) {
            copyBody(pServletRequest, (EntityEnclosingMethod) pHttpRequest);
        }
        return pHttpRequest;
    }
}
