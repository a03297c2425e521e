/*
 * Builds a value object that identifies one cached proxy response from pipe id, URL, method, GET,
 * POST and internal parameters, and headers. The request constructor copies the URL, method and
 * both parameter maps into key-sorted TreeMaps with fresh value arrays. The copy constructor takes
 * every field, including pipe id, internal parameters and headers. equals and hashCode use all
 * seven fields, and toString renders them as one pipe-separated string with map entries in key
 * order.
 */
package com.galdalor.portal.ptc.cache;

import com.galdalor.portal.ptc.request.ProxyRequest;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class CacheKey implements Serializable {

    private static final long serialVersionUID = -7145911153067940982L;

    private String pipeId;
    private String url;
    private String method;
    /**
     * Maps each parameter name to all of its values, since a name may repeat in a request.
     */
    private Map<String, String[]> getParameters;
    private Map<String, String[]> postParameters;
    private Map<String, String[]> internalParameters;
    /**
     * Starts empty, so a key built from a request has a non-null header map, while pipeId and
     * internalParameters stay null until set.
     */
    private Map<String, String[]> headers = new TreeMap<String, String[]>();

    /**
     * pipeId, internal parameters and headers are not taken from the request. getGetParameters and
     * getPostParameters must return non-null maps, because copyParameterMap iterates them.
     */
    public CacheKey(ProxyRequest proxyRequest) {
        this.url = proxyRequest.getURL();
        this.method = proxyRequest.getMethod();
        this.getParameters = copyParameterMap(proxyRequest.getGetParameters());
        this.postParameters = copyParameterMap(proxyRequest.getPostParameters());
    }

    /**
     * The map copies are new TreeMaps, but they hold the same value arrays as the source key.
     */
    public CacheKey(CacheKey cacheKey) {
        this.pipeId = cacheKey.pipeId;
        this.url = cacheKey.url;
        this.method = cacheKey.method;
        this.getParameters = copyMap(cacheKey.getParameters);
        this.postParameters = copyMap(cacheKey.postParameters);
        this.internalParameters = copyMap(cacheKey.internalParameters);
        this.headers = copyMap(cacheKey.headers);
    }

    /**
     * Null stays null. Otherwise the copy is shallow and re-sorted by key, so the String[] values
     * are shared with the source map.
     */
    private static Map<String, String[]> copyMap(Map<String, String[]> map) {
        if (map == null) {
            return null;
        }
        return new TreeMap<String, String[]>(map);
    }

    /**
     * Copies each value array so later changes to the request's arrays do not reach the key. For
     * example, {b=[2], a=[1]} becomes a TreeMap iterated as a, then b. A null value array fails at
     * values.length.
     */
    private Map<String, String[]> copyParameterMap(Map<String, String[]> parameters) {

        Map<String, String[]> copyParameters = new TreeMap<String, String[]>();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();
            String[] copyValues = new String[values.length];
            System.arraycopy(values, 0, copyValues, 0, values.length);
            copyParameters.put(key, copyValues);
        }
        return copyParameters;
    }

    public String getPipeId() {
        return pipeId;
    }

    public void setPipeId(String pipeId) {
        this.pipeId = pipeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String[]> getGetParameters() {
        return getParameters;
    }

    /**
     * Setters store the given map as is, without copying, so later changes by the caller show
     * through in this key.
     */
    public void setGetParameters(Map<String, String[]> getParameters) {
        this.getParameters = getParameters;
    }

    public Map<String, String[]> getPostParameters() {
        return postParameters;
    }

    public void setPostParameters(Map<String, String[]> postParameters) {
        this.postParameters = postParameters;
    }

    public Map<String, String[]> getInternalParameters() {
        return internalParameters;
    }

    public void setInternalParameters(Map<String, String[]> internalParameters) {
        this.internalParameters = internalParameters;
    }

    public Map<String, String[]> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String[]> headers) {
        this.headers = headers;
    }

    /**
     * Every field is compared null-safely, with two nulls counting as equal. Maps are compared
     * with Map.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CacheKey cacheKey = (CacheKey) o;

        if (getParameters != null ? !getParameters.equals(cacheKey.getParameters)
                : cacheKey.getParameters != null) {
            return false;
        }
        if (headers != null ? !headers.equals(cacheKey.headers) : cacheKey.headers != null) {
            return false;
        }
        if (method != null ? !method.equals(cacheKey.method) : cacheKey.method != null) {
            return false;
        }
        if (postParameters != null ? !postParameters.equals(cacheKey.postParameters)
                : cacheKey.postParameters != null) {
            return false;
        }
        if (internalParameters != null ? !internalParameters.equals(cacheKey.internalParameters)
                : cacheKey.internalParameters != null) {
            return false;
        }
        if (url != null ? !url.equals(cacheKey.url) : cacheKey.url != null) {
            return false;
        }
        if (pipeId != null ? !pipeId.equals(cacheKey.pipeId) : cacheKey.pipeId != null) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same seven fields that equals compares, multiplying by 31 at each step, with a
     * null field adding 0.
     */
    @Override
    public int hashCode() {

        int result = (url != null) ? url.hashCode() : 0;
        result = 31 * result + ((method != null) ? method.hashCode() : 0);
        result = 31 * result + ((getParameters != null) ? getParameters.hashCode() : 0);
        result = 31 * result + ((postParameters != null) ? postParameters.hashCode() : 0);
        result = 31 * result + ((internalParameters != null) ? internalParameters.hashCode() : 0);
        result = 31 * result + ((headers != null) ? headers.hashCode() : 0);
        result = 31 * result + ((pipeId != null) ? pipeId.hashCode() : 0);
        return result;
    }

    /**
     * For example, pipe "p", URL "/x", method GET, GET {a=[1,2]}, empty POST, null internal
     * parameters and empty headers give "p|/x|GET|a=1&a=2|||". A null map and an empty map render
     * identically, and a null pipeId, url or method prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(pipeId).append("|");
        sb.append(url).append("|");
        sb.append(method).append("|");
        addMapToStringBuffer(sb, getParameters).append("|");
        addMapToStringBuffer(sb, postParameters).append("|");
        addMapToStringBuffer(sb, internalParameters).append("|");
        addMapToStringBuffer(sb, headers);
        return sb.toString();
    }

    /**
     * Entries are joined with '&'; a name with several values repeats, e.g. a=[1,2] gives
     * "a=1&a=2", and no values gives "a=".
     */
    private StringBuilder addMapToStringBuffer(StringBuilder sb, Map<String, String[]> map) {
        // Tracks the first entry so '&' is written only between entries, never before the first
        // one.
        boolean first = true;
        if (map != null) {
            for (Map.Entry<String, String[]> entry : map.entrySet()) {
                String name = entry.getKey();
                String[] values = entry.getValue();
                if (first) {
                    first = false;
                } else {
                    sb.append('&');
                }
                if (values != null && values.length > 0) {
                    for (int i = 0; i < values.length; i++) {
                        String value = values[i];
                        if (i > 0) {
                            sb.append('&');
                        }
                        sb.append(name);
                        sb.append('=');
                        // A null element inside the array is appended as "null".
                        sb.append(value);
                    }
                } else {
                    sb.append(name);
                    sb.append('=');
                }
            }
        }
        return sb;
    }
}
