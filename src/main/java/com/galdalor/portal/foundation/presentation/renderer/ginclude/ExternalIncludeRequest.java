/*
 * Wraps a servlet request so that one object describes a g:include of a remote resource. Plain
 * getters expose the URL, method, headers and parameter maps for a direct fetch, while the
 * overridden servlet methods present the object as a request to the proxy. The wrapped request
 * starts as the current thread's request and can be replaced through setOriginalRequest; it
 * supplies the context path, scheme, server and session. initializeFields must run before the
 * parameter, query and body overrides are read; until then they give an empty map, a null query
 * and an empty body.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StringUtils;

/**
 * A g:include of a resource on another server. It is either fetched directly ({@code EXTERNAL}, with
 * {@link #getRemoteResourceUrl()}, {@link #getHeaders()} and the parameters) or handed to the PTC proxy as a request
 * of its own ({@code PROXY}): after {@link #initializeFields()} it is a request for {@code <context>/proxy} whose
 * "url" parameter is the remote resource with its GET parameters, next to the proxy parameters; POST parameters form
 * the body.
 */
public class ExternalIncludeRequest extends HttpServletRequestWrapper implements IncludeRequest {

    private static final String PROXY_PATH = "/proxy";

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final String remoteResourceUrl;

    private final HttpMethod httpMethod;

    private final boolean usingProxy;

    private final boolean customErrorHandling;

    private final ParametersHolder parametersHolder;

    /**
     * Case-insensitive keys let getHeader("content-type") find a value stored as "Content-Type".
     * The servlet header methods read only this map, not the wrapped request's headers.
     */
    private final Map<String, List<String>> headers = new LinkedCaseInsensitiveMap<>();

    /**
     * Filled by initializeFields. The servlet parameter methods read only this map, never the
     * wrapped request's parameters.
     */
    private Map<String, String[]> parametersAsArray = new HashMap<>();

    private String queryString;

    /**
     * Stays empty until initializeFields builds a POST form body. getContentLength and both stream
     * getters read it.
     */
    private byte[] body = new byte[0];

    /**
     * Wraps the request of the current thread until {@link #setOriginalRequest(HttpServletRequest)} is called.
     *
     * @param pRemoteResourceUrl the URL of the remote resource
     * @param pHttpMethod the method to fetch it with
     * @param pUsingProxy whether the PTC proxy fetches it
     * @param pCustomErrorHandling whether error responses are returned instead of failing the include
     * @param pParametersHolder the parameters
     */
    public ExternalIncludeRequest(final String pRemoteResourceUrl, final HttpMethod pHttpMethod,
            final boolean pUsingProxy, final boolean pCustomErrorHandling, final ParametersHolder pParametersHolder) {
        // Throws IllegalStateException when the constructing thread serves no request, because
        // ContextUtils reads Spring's thread-bound request attributes.
        super(ContextUtils.getCurrentRequest());
        this.remoteResourceUrl = pRemoteResourceUrl;
        this.httpMethod = pHttpMethod;
        this.usingProxy = pUsingProxy;
        this.customErrorHandling = pCustomErrorHandling;
        this.parametersHolder = pParametersHolder;
    }

    @Override
    public IncludeRequestType getIncludeRequestType() {
        // The proxy flag alone picks the type. The request still carries its remote URL and
        // parameters either way.
        return usingProxy ? IncludeRequestType.PROXY : IncludeRequestType.EXTERNAL;
    }

    /**
     * @param originalRequest the request of the user, whose context (context path, server, session) this request uses
     */
    public void setOriginalRequest(final HttpServletRequest originalRequest) {
        setRequest(originalRequest);
    }

    public void setHeader(final String name, final List<String> values) {
        // Copies the list, so later changes to the caller's list don't reach the headers. Each
        // setHeader call replaces every earlier value of that name.
        headers.put(name, new ArrayList<>(values));
    }

    public void setHeader(final String name, final String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getRemoteResourceUrl() {
        return remoteResourceUrl;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public boolean isCustomErrorHandling() {
        return customErrorHandling;
    }

    public Map<String, List<String>> getGetParameters() {
        return parametersHolder.getGetParameters();
    }

    public Map<String, List<String>> getPostParameters() {
        return parametersHolder.getPostParameters();
    }

    /**
     * Builds the query, parameters and body of the request to the PTC proxy.
     */
    public void initializeFields() {
        // Copies the proxy GET parameters so that adding "url" leaves the holder's map unchanged.
        Map<String, List<String>> query = new HashMap<>(parametersHolder.getProxyGetParameters());
        // With a blank remote URL no "url" parameter is added. Otherwise the value is the remote
        // URL with its GET parameters appended by IncludeUtils, and encodeParameters then encodes
        // it as one value of the proxy query.
        if (StringUtils.hasText(remoteResourceUrl)) {
            query.put("url", Collections.singletonList(
                    IncludeUtils.getUrlWithParameters(remoteResourceUrl, parametersHolder.getGetParameters())));
        }
        queryString = IncludeUtils.encodeParameters(query, "UTF-8");

        // For GET the parameter view is just the query. For POST it is the query merged with all
        // POST parameters, the way a servlet reports both URL and form parameters.
        Map<String, List<String>> parameters = query;
        if (httpMethod == HttpMethod.POST) {
            Map<String, List<String>> postParameters = parametersHolder.getAllPostParameters();
            parameters = IncludeUtils.mergeParameters(query, postParameters);
            // The body holds only the POST parameters, encoded as UTF-8 bytes. The form content
            // type is set so the receiver parses them as form fields.
            body = IncludeUtils.encodeParameters(postParameters, "UTF-8").getBytes(StandardCharsets.UTF_8);
            setHeader("Content-Type", FORM_CONTENT_TYPE);
        }
        // A Content-Length set earlier could disagree with the new body. getContentLength reports
        // body.length instead.
        headers.remove("Content-Length");

        // Rebuilt from scratch, so a second call keeps no parameters from the first. Each list
        // becomes an array because the servlet API returns arrays.
        parametersAsArray = new HashMap<>();
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
            parametersAsArray.put(parameter.getKey(),
                    parameter.getValue().toArray(new String[parameter.getValue().size()]));
        }
    }

    @Override
    public String getMethod() {
        // Reports the include's method, not the method of the wrapped request.
        return httpMethod.name();
    }

    @Override
    public String getRequestURI() {
        // Always the proxy path under the wrapped request's context path, whatever the remote URL
        // is. For example, context "/portal" gives "/portal/proxy".
        return getContextPath() + PROXY_PATH;
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        url.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort());
        return url.append(getRequestURI());
    }

    @Override
    public String getServletPath() {
        return PROXY_PATH;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    @Override
    public String getQueryString() {
        // An empty query is reported as null, as for a request that has no query string.
        return StringUtils.hasLength(queryString) ? queryString : null;
    }

    @Override
    public String getHeader(final String name) {
        List<String> values = headers.get(name);
        // Only the first value of a header is returned. An absent or empty list gives null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        List<String> values = headers.get(name);
        return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public int getContentLength() {
        // Zero until initializeFields builds a POST body.
        return body.length;
    }

    @Override
    public String getParameter(final String name) {
        String[] values = parametersAsArray.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Callers can read the parameters but can't change them through this view.
        return Collections.unmodifiableMap(parametersAsArray);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parametersAsArray.keySet());
    }

    @Override
    public String[] getParameterValues(final String name) {
        return parametersAsArray.get(name);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call starts a fresh stream at the beginning of the body, so it can be read more
        // than once. read returns -1 at the end.
        final ByteArrayInputStream stream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return stream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Decodes the body as UTF-8, the charset initializeFields used to encode it.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return httpMethod + " " + remoteResourceUrl + (usingProxy ? " through the proxy" : "");
    }
}
