/*
 * Builds multi-line, human-readable text that describes a proxy request, a proxy response, a proxy
 * context with its cache key, and the configuration of request and response filters and
 * transformers. Each public getLoggable method creates a new StringBuilder and appends a heading.
 * The request, response and context methods then add either a "[null]" line or a series of
 * sections from private helpers, each helper appending to the same builder. Three helpers render
 * every collection with "[null]" and "[empty]" markers and a caller-chosen indent: logHeaders,
 * logParameters and logConfigParameters. No state is kept between calls, and the builder is
 * returned so the caller can log it or extend it.
 */
package com.galdalor.portal.ptc.utils.logging;

import com.galdalor.portal.ptc.cache.CacheKey;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.config.element.ParamConfig;
import com.galdalor.portal.ptc.config.element.RequestFilterConfig;
import com.galdalor.portal.ptc.config.element.RequestTransformConfig;
import com.galdalor.portal.ptc.config.element.ResponseFilterConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.ProxyResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * PTC logging utilities.
 *
 */

public class PtcLoggingUtils {

    /**
     * Four spaces, used for entries that sit directly under a two-space section heading such as "
     * Headers:".
     */
    private static final String INDENT_TWO = "    ";

    /**
     * Six spaces, used one level deeper: entries under the four-space cache key subheadings and
     * the configuration parameters of filters and transformers.
     */
    private static final String INDENT_THREE = "      ";

    /**
     * All members are static, so the class is never instantiated.
     */
    private PtcLoggingUtils() {
    }

    // Request

    public static StringBuilder getLoggableRequest(ProxyRequest proxyRequest) {
        StringBuilder message = new StringBuilder();

        // The leading newline puts the heading on a fresh line when the text is appended after
        // other log content.
        message.append("\nPTC Request:\n");

        // A null request yields only the heading plus "  [null]", and none of the request getters
        // are called.
        if (proxyRequest == null) {
            message.append("  [null]\n");
        } else {
            // The call order fixes the order of the sections in the output: method, URL, encoding,
            // headers, GET parameters, then POST parameters.
            logRequestMethod(message, proxyRequest);
            logRequestUrl(message, proxyRequest);
            logRequestEncoding(message, proxyRequest);
            logRequestHeaders(message, proxyRequest);
            logRequestGetParameters(message, proxyRequest);
            logRequestPostParameters(message, proxyRequest);
        }

        return message;
    }

    private static void logRequestMethod(StringBuilder message, ProxyRequest proxyRequest) {
        String method = proxyRequest.getMethod();
        // A null method is rendered as the text "null" by StringBuilder.append(String), so the
        // line is still written.
        message.append("  HTTP method: [").append(method).append("]\n");
    }

    private static void logRequestUrl(StringBuilder message, ProxyRequest proxyRequest) {
        String url = proxyRequest.getURL();
        message.append("  URL: [").append(url).append("]\n");
    }

    private static void logRequestEncoding(StringBuilder message, ProxyRequest proxyRequest) {
        String encoding = proxyRequest.getEncoding();
        message.append("  Encoding: [").append(encoding).append("]\n");
    }

    private static void logRequestHeaders(StringBuilder message, ProxyRequest proxyRequest) {
        List<Header> headers = proxyRequest.getHeaders();
        message.append("  Headers:\n");
        logHeaders(message, headers, INDENT_TWO);
    }

    /**
     * Distinguishes a null list from an empty one so the log shows which case occurred. getName is
     * called on every element, so the list must hold no null headers.
     */
    private static void logHeaders(StringBuilder message, List<Header> headers, String indentText) {
        if (headers == null) {
            message.append(indentText).append("[null]\n");
        } else if (headers.isEmpty()) {
            message.append(indentText).append("[empty]\n");
        } else {
            for (Header header : headers) {
                String headerName = header.getName();
                List<String> headerValues = header.getValues();
                message.append(indentText).append("[").append(headerName).append("]: ").append(headerValues).append('\n');
            }
        }
    }

    private static void logRequestGetParameters(StringBuilder message, ProxyRequest proxyRequest) {
        Map<String, String[]> getParameters = proxyRequest.getGetParameters();
        message.append("  GET parameters:\n");
        logParameters(message, getParameters, INDENT_TWO);
    }

    private static void logRequestPostParameters(StringBuilder message, ProxyRequest proxyRequest) {
        Map<String, String[]> postParameters = proxyRequest.getPostParameters();
        message.append("  POST parameters:\n");
        logParameters(message, postParameters, INDENT_TWO);
    }

    /**
     * Shared renderer for request GET and POST parameters, context internal parameters and the
     * three cache key maps. It uses the same null/empty/entries layout as logHeaders.
     */
    private static void logParameters(StringBuilder message, Map<String, String[]> parameters, String indentText) {
        if (parameters == null) {
            message.append(indentText).append("[null]\n");
        } else if (parameters.isEmpty()) {
            message.append(indentText).append("[empty]\n");
        } else {
            for (Map.Entry<String,String[]> parameter : parameters.entrySet()) {
                String parameterName = parameter.getKey();
                String[] parameterValues = parameter.getValue();
                message.append(indentText).append("[");
                message.append(parameterName);
                message.append("] = ");
                // Arrays.toString prints a null array as "null" and {"a","b"} as "[a, b]", so
                // parameter q would give "    [q] = [a, b]".
                message.append(Arrays.toString(parameterValues));
                message.append("\n");
            }
        }
    }

    /**
     * Same layout as logParameters, but each value is a ParamConfig whose getValues() result is
     * printed with toString. Because getValues() is called on every entry, each map value must be
     * non-null.
     */
    private static void logConfigParameters(StringBuilder message, Map<String, ParamConfig> parameters, String indentText) {
        if (parameters == null) {
            message.append(indentText).append("[null]\n");
        } else if (parameters.isEmpty()) {
            message.append(indentText).append("[empty]\n");
        } else {
            for (Map.Entry<String,ParamConfig> parameter : parameters.entrySet()) {
                String parameterName = parameter.getKey();
                ParamConfig parameterValues = parameter.getValue();
                message.append(indentText).append("[");
                message.append(parameterName);
                message.append("] = ");
                message.append(parameterValues.getValues().toString());
                message.append("\n");
            }
        }
    }

    // Response

    public static StringBuilder getLoggableResponseWithoutBody(ProxyResponse proxyResponse) {
        // Differs from getLoggableResponse only in omitting the body section, so the output does
        // not grow with the body length.
        StringBuilder message = new StringBuilder();

        message.append("\nPTC Response:\n");

        if (proxyResponse == null) {
            message.append("  [null]\n");
        } else {
            logResponseEncoding(message, proxyResponse);
            logResponseStatus(message, proxyResponse);
            logResponseHeaders(message, proxyResponse);
        }

        return message;
    }

    /**
     * Produces the same sections as getLoggableResponseWithoutBody, then the full body last.
     */
    public static StringBuilder getLoggableResponse(ProxyResponse proxyResponse) {
        StringBuilder message = new StringBuilder();

        message.append("\nPTC Response:\n");

        if (proxyResponse == null) {
            message.append("  [null]\n");
        } else {
            logResponseEncoding(message, proxyResponse);
            logResponseStatus(message, proxyResponse);
            logResponseHeaders(message, proxyResponse);
            logResponseBody(message, proxyResponse);
        }

        return message;
    }

    /**
     * The numeric status code is appended in decimal, and a null status text shows as "null".
     */
    private static void logResponseStatus(StringBuilder message, ProxyResponse proxyResponse) {
        int statusCode = proxyResponse.getStatusCode();
        String statusText = proxyResponse.getStatusText();
        message.append("  Status code: [").append(statusCode).append("]\n");
        message.append("  Status text: [").append(statusText).append("]\n");
    }

    private static void logResponseEncoding(StringBuilder message, ProxyResponse proxyResponse) {
        String encoding = proxyResponse.getEncoding();
        message.append("  Encoding: [").append(encoding).append("]\n");
    }

    /**
     * Prints both the headers returned by getHeaders and those from getBlockedHeaders. Each list
     * gets its own subheading, and both use the same indent and null/empty handling.
     */
    private static void logResponseHeaders(StringBuilder message, ProxyResponse proxyResponse) {
        List<Header> headers = proxyResponse.getHeaders();
        message.append("  Headers:\n");
        logHeaders(message, headers, INDENT_TWO);

        List<Header> blockedHeaders = proxyResponse.getBlockedHeaders();
        message.append("  Blocked headers:\n");
        logHeaders(message, blockedHeaders, INDENT_TWO);
    }

    private static void logResponseBody(StringBuilder message, ProxyResponse proxyResponse) {
        String body = proxyResponse.getBody();
        // The body is appended whole, with no truncation.
        message.append("  Body: [").append(body).append("]\n");
    }

    // Context

    public static StringBuilder getLoggableContext(ProxyContext proxyContext) {
        StringBuilder message = new StringBuilder();

        message.append("\nPTC Context:\n");

        // As with the request, a null context produces only the heading and a "  [null]" line.
        if (proxyContext == null) {
            message.append("  [null]\n");
        } else {
            // Produces the pipe name, then the internal parameters, then the cache key section.
            logPipeName(message, proxyContext);
            logInternalParameters(message, proxyContext);
            logCacheKey(message, proxyContext);
        }

        return message;
    }

    private static void logPipeName(StringBuilder message, ProxyContext proxyContext) {
        String pipeName = proxyContext.getPipeName();
        message.append("  pipe=[").append(pipeName).append("]\n");
    }

    private static void logInternalParameters(StringBuilder message, ProxyContext proxyContext) {
        Map<String, String[]> internalParameters = proxyContext.getInternalParameters();
        message.append("  Internal parameters:\n");
        logParameters(message, internalParameters, INDENT_TWO);
    }

    private static void logCacheKey(StringBuilder message, ProxyContext proxyContext) {
        CacheKey cacheKey = proxyContext.getCacheKey();
        message.append("  Cache key:\n");
        // A missing cache key is marked at two spaces, the same depth as the "  Cache key:"
        // heading, rather than at INDENT_TWO.
        if (cacheKey == null) {
            message.append("  [null]\n");
        } else {
            // Writes the three scalar fields at INDENT_TWO, then the headers, GET and POST maps
            // under four-space subheadings with entries at INDENT_THREE.
            logCacheKeyPipeId(message, cacheKey);
            logCacheKeyUrl(message, cacheKey);
            logCacheKeyMethod(message, cacheKey);
            logCacheKeyHeaders(message, cacheKey);
            logCacheKeyGetParameters(message, cacheKey);
            logCacheKeyPostParameters(message, cacheKey);
        }
    }

    private static void logCacheKeyPipeId(StringBuilder message, CacheKey cacheKey) {
        String pipeId = cacheKey.getPipeId();
        message.append(INDENT_TWO).append("pipeId=[").append(pipeId).append("]\n");
    }

    private static void logCacheKeyUrl(StringBuilder message, CacheKey cacheKey) {
        String url = cacheKey.getUrl();
        message.append(INDENT_TWO).append("url=[").append(url).append("]\n");
    }

    private static void logCacheKeyMethod(StringBuilder message, CacheKey cacheKey) {
        String method = cacheKey.getMethod();
        message.append(INDENT_TWO).append("method=[").append(method).append("]\n");
    }

    private static void logCacheKeyHeaders(StringBuilder message, CacheKey cacheKey) {
        Map<String, String[]> headers = cacheKey.getHeaders();
        // The literal four-space subheading matches INDENT_TWO, so the six-space entries from
        // logParameters nest one level below it.
        message.append("    Headers:\n");
        // Cache key headers are a map of name to value array rather than a Header list, so
        // logParameters renders them instead of logHeaders.
        logParameters(message, headers, INDENT_THREE);
    }

    private static void logCacheKeyGetParameters(StringBuilder message, CacheKey cacheKey) {
        Map<String, String[]> getParameters = cacheKey.getGetParameters();
        message.append("    GET parameters:\n");
        logParameters(message, getParameters, INDENT_THREE);
    }

    private static void logCacheKeyPostParameters(StringBuilder message, CacheKey cacheKey) {
        Map<String, String[]> postParameters = cacheKey.getPostParameters();
        message.append("    POST parameters:\n");
        logParameters(message, postParameters, INDENT_THREE);
    }

    // Filters

    public static StringBuilder getLoggableRequestFilter(RequestFilterConfig requestFilterConfig){
        // Both requestFilterConfig and its filter must be non-null because getClass() is called on
        // the filter. Class.toString adds a "class " prefix, so a filter of type a.b.F appears as
        // "Request Filter: class a.b.F".
        StringBuilder message = new StringBuilder();

        //Logging the Filter details
        message.append("\n")
                .append("Request Filter: ")
                .append(requestFilterConfig.getFilter().getClass())
                .append("\n")
                .append("Configuration Parameters:\n");

        //Logging the Filter Parameters
        Map<String,ParamConfig> filterParams = requestFilterConfig.getParamMap();
        // Configuration parameters are printed at INDENT_THREE under a heading that has no indent.
        logConfigParameters(message, filterParams, INDENT_THREE);
        return message;
    }

    /**
     * Follows the same layout as getLoggableRequestFilter, but names the transform returned by
     * getTransform(), which must be non-null.
     */
    public static StringBuilder getLoggableRequestTransformer(RequestTransformConfig requestTransformConfig){
        StringBuilder message = new StringBuilder();

        //Logging the Transformer details
        message.append("\n")
                .append("Request Transformer: ")
                .append(requestTransformConfig.getTransform().getClass())
                .append("\n")
                .append("Configuration Parameters:\n");

        //Logging the Transformer Parameters
        Map<String,ParamConfig> filterParams = requestTransformConfig.getParamMap();
        logConfigParameters(message, filterParams, INDENT_THREE);
        return message;
    }

    /**
     * Follows the same layout as the request filter, with a "Response Filter: " label and the
     * response filter's parameter map.
     */
    public static StringBuilder getLoggableResponseFilter(ResponseFilterConfig responseFilterConfig){
        StringBuilder message = new StringBuilder();

        //Logging the Filter details
        message.append("\n")
                .append("Response Filter: ")
                .append(responseFilterConfig.getFilter().getClass())
                .append("\n")
                .append("Configuration Parameters:\n");

        //Logging the Filter Parameters
        Map<String,ParamConfig> filterParams = responseFilterConfig.getParamMap();
        logConfigParameters(message, filterParams, INDENT_THREE);
        return message;
    }

    /**
     * Follows the same layout as the other three, labelled "Response Transformer: ". Its
     * getTransform() result must be non-null for getClass() to succeed.
     */
    public static StringBuilder getLoggableResponseTransformer(ResponseTransformConfig responseTransformConfig){
        StringBuilder message = new StringBuilder();

        //Logging the Transformer details
        message.append("\n")
                .append("Response Transformer: ")
                .append(responseTransformConfig.getTransform().getClass())
                .append("\n")
                .append("Configuration Parameters:\n");

        //Logging the Transformer Parameters
        Map<String,ParamConfig> transformerParams = responseTransformConfig.getParamMap();
        logConfigParameters(message, transformerParams, INDENT_THREE);
        return message;
    }
}
