/*
 * Collects request parameters in four separate name-to-values maps: direct GET, direct POST, proxy
 * GET and proxy POST. The maps are filled value by value through the add methods or replaced whole
 * through the setters. getAllGetParameters and getAllPostParameters combine each direct map with
 * its proxy counterpart for callers that need the full set.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParametersHolder {

    /**
     * Each list keeps values in insertion order; repeating a name appends rather than replaces.
     */
    private Map<String, List<String>> getParameters = new HashMap<>();
    private Map<String, List<String>> postParameters = new HashMap<>();

    /**
     * Proxy maps are kept apart from the direct ones and only joined with them in the getAll
     * methods.
     */
    private Map<String, List<String>> proxyGetParameters = new HashMap<>();
    private Map<String, List<String>> proxyPostParameters = new HashMap<>();

    /**
     * The first value for a name creates its list, so adding ("a","1") then ("a","2") to an empty
     * map leaves {a:[1, 2]}.
     */
    public void addGetParameter(final String parameterName, final String parameterValue) {
        if (getParameters.containsKey(parameterName)) {
            getParameters.get(parameterName).add(parameterValue);
        } else {
            List<String> values = new ArrayList<>();
            values.add(parameterValue);
            getParameters.put(parameterName, values);
        }
    }

    public void addPostParameter(final String parameterName, final String parameterValue) {
        if (postParameters.containsKey(parameterName)) {
            postParameters.get(parameterName).add(parameterValue);
        } else {
            List<String> values = new ArrayList<>();
            values.add(parameterValue);
            postParameters.put(parameterName, values);
        }
    }

    public void addProxyGetParameter(final String parameterName, final String parameterValue) {
        if (proxyGetParameters.containsKey(parameterName)) {
            proxyGetParameters.get(parameterName).add(parameterValue);
        } else {
            List<String> values = new ArrayList<>();
            values.add(parameterValue);
            proxyGetParameters.put(parameterName, values);
        }
    }

    public void addProxyPostParameter(final String parameterName, final String parameterValue) {
        if (proxyPostParameters.containsKey(parameterName)) {
            proxyPostParameters.get(parameterName).add(parameterValue);
        } else {
            List<String> values = new ArrayList<>();
            values.add(parameterValue);
            proxyPostParameters.put(parameterName, values);
        }
    }

    public Map<String, List<String>> getGetParameters() {
        return getParameters;
    }

    /**
     * Replaces the map reference itself, so later additions go into the caller's map.
     */
    public void setGetParameters(Map<String, List<String>> pGetParameters) {
        getParameters = pGetParameters;
    }

    public Map<String, List<String>> getPostParameters() {
        return postParameters;
    }

    public void setPostParameters(Map<String, List<String>> pPostParameters) {
        postParameters = pPostParameters;
    }

    public Map<String, List<String>> getProxyGetParameters() {
        return proxyGetParameters;
    }

    public void setProxyGetParameters(Map<String, List<String>> pProxyGetParameters) {
        this.proxyGetParameters = pProxyGetParameters;
    }

    public Map<String, List<String>> getProxyPostParameters() {
        return proxyPostParameters;
    }

    public void setProxyPostParameters(Map<String, List<String>> pProxyPostParameters) {
        this.proxyPostParameters = pProxyPostParameters;
    }

    /**
     * Builds a new map on every call with direct values before proxy values, e.g. direct {a:[1]}
     * and proxy {a:[2]} give {a:[1, 2]}; changes to the result do not reach the holder.
     */
    public Map<String, List<String>> getAllGetParameters() {
        return IncludeUtils.mergeParameters(getParameters, proxyGetParameters);
    }

    public Map<String, List<String>> getAllPostParameters() {
        return IncludeUtils.mergeParameters(postParameters, proxyPostParameters);
    }

}
