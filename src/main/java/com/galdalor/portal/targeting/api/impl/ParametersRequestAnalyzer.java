package com.galdalor.portal.targeting.api.impl;

import com.galdalor.portal.targeting.api.RequestAnalyzer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * Builds the part of the request map containing the parameters from the servlet request
 */
public class ParametersRequestAnalyzer implements RequestAnalyzer {

    /**
     * This is the prefix that will be used in the request map
     */
    public static final String PARAMETERS_DOT = "parameters.";

    /**
     * @inheritDoc
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> buildRequestMap(HttpServletRequest request, String portalName) {
        Map<String, String> result = new HashMap<String, String>();
        if (request != null) {
            Enumeration enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String paramName = (String) enumeration.nextElement();
                // A parameter with several values is joined with commas, so "a=1&a=2" gives
                // "parameters.a" = "1,2"; a value that itself holds a comma cannot be told apart.
                result.put(PARAMETERS_DOT + paramName, StringUtils.arrayToCommaDelimitedString(request.getParameterValues(paramName)));
            }
        }
        return result;
    }
}
