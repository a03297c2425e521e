/*
 * Wraps the incoming servlet request so an internal include sees its own URI, URL, path info and
 * parameters instead of the original ones. Parameters come from a ParametersHolder.
 * initializeFields merges them into the maps behind the servlet parameter methods and rebuilds the
 * request URL. So setRequestURI, and setPathInfo if needed, must be called before
 * initializeFields, and initializeFields before any parameter lookup; other calls go to the
 * wrapped request.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;

public class InternalIncludeRequest extends HttpServletRequestWrapper implements IncludeRequest {

    private StringBuffer url = new StringBuffer();
    private String uri;
    private String pathInfo;
    private final ParametersHolder parametersHolder;
    private Map<String, String[]> parametersAsArray;
    private Map<String, List<String>> parameters;

    public InternalIncludeRequest(HttpServletRequest request, ParametersHolder parametersHolder) {
        super(request);
        this.parametersHolder = parametersHolder;

        request.getServletPath();
        request.getContextPath();
    }

    /**
     * getAllGetParameters returns a freshly merged map, so adding "url" here does not change the
     * holder.
     */
    public void initializeFields() {
        Map<String, List<String>> allGetParameters = getAllGetParameters();
        // super.getRequestURL reaches the wrapped request, so "url" carries the original page URL,
        // not the include's.
        if (StringUtils.hasText(super.getRequestURL())) {
            allGetParameters.put("url", Arrays.asList(super.getRequestURL().toString()));
        }

        // For POST, GET values come first and POST values are appended per name by
        // mergeParameters.
        if (HttpMethod.POST.toString().equalsIgnoreCase(super.getMethod())) {
            Map<String, List<String>> allPostParameters = getAllPostParameters();
            parameters = IncludeUtils.mergeParameters(allGetParameters, allPostParameters);
        } else {
            parameters = allGetParameters;
        }

        this.parametersAsArray = new HashMap<>();

        // Converts each value list to an array once so getParameter, getParameterValues and
        // getParameterMap can answer directly.
        for (Map.Entry<String, List<String>> parameter : this.parameters.entrySet()) {
            this.parametersAsArray.put(parameter.getKey(), parameter.getValue().toArray(new String[parameter.getValue().size()]));
        }

        ServletUriComponentsBuilder builder = ServletUriComponentsBuilder.fromContextPath(this);
        UriComponents uriComponents = builder.path(uri).build();
        setRequestURL(new StringBuffer(uriComponents.toUriString()));
    }

    public ParametersHolder getParametersHolder() {
        return parametersHolder;
    }

    @Override
    public String getRequestURI() {
        return uri;
    }

    @Override
    public StringBuffer getRequestURL() {
        return url;
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    public void setRequestURI(String uri) {
        this.uri = uri;
    }

    public void setRequestURL(StringBuffer url) {
        this.url = url;
    }

    public Map<String, List<String>> getGetParameters() {
        return parametersHolder.getGetParameters();
    }

    public Map<String, List<String>> getPostParameters() {
        return parametersHolder.getPostParameters();
    }

    public Map<String, List<String>> getProxyGetParameters() {
        return parametersHolder.getProxyGetParameters();
    }

    public Map<String, List<String>> getProxyPostParameters() {
        return parametersHolder.getProxyPostParameters();
    }

    public Map<String, List<String>> getAllGetParameters() {
        return parametersHolder.getAllGetParameters();
    }

    public Map<String, List<String>> getAllPostParameters() {
        return parametersHolder.getAllPostParameters();
    }


    @Override
    public String getParameter(String name) {
        return getValueSafeArray(this.parametersAsArray, name);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map getParameterMap() {
        return this.parametersAsArray;
    }

    /**
     * Names come from the list map, which holds the same keys as the array map.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Enumeration getParameterNames() {
        return Collections.enumeration(this.parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return this.parametersAsArray.get(name);
    }


    /**
     * Returns the first value for the name, or null when the name is missing or has no values.
     */
    private <T> T getValueSafeArray(Map<String, T[]> valuesMap, String name) {

        T[] values = valuesMap.get(name);
        if (values != null && values.length != 0) {
            return values[0];
        }
        return null;
    }

    @Override
    public IncludeRequestType getIncludeRequestType() {
        return IncludeRequestType.INTERNAL;
    }
}
