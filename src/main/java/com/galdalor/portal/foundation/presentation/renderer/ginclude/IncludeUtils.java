/*
 * Builds and merges HTTP request parameters held as name-to-values maps. getUrlWithParameters
 * appends URL-encoded pairs to a URL through encodeParameters, which encodes each name and value
 * with encode. mergeParameters combines several maps without altering any of them.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IncludeUtils {

    private IncludeUtils(){};

    public static String getUrlWithParameters(String url, Map<String, List<String>> parameters) {
        if (parameters.isEmpty()) {
            return url;
        }
        if (url.indexOf('?') == -1) {
            return url + '?' + encodeParameters(parameters, "UTF-8");
        } else {
            return url + '&' + encodeParameters(parameters, "UTF-8");
        }
    }

    public static String encodeParameters(Map<String, List<String>> parameters, String charset) {

        StringBuilder result = new StringBuilder();

        if ((parameters == null) || (parameters.size() == 0)) {
            return result.toString();
        }

        boolean first = true;

        // Each value yields its own name=value pair, so {a:[x, y], b:[z]} gives "a=x&a=y&b=z" in
        // map iteration order. A null value is sent as an empty value ("a=").
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {

            String parameterName = entry.getKey();
            String encodedParameterName = encode(parameterName, charset);
            List<String> parameterValues = entry.getValue();

            if (first) {
                first = false;
            } else {
                result.append('&');
            }
            for (int i = 0; i < parameterValues.size(); i++) {
                String parameterValue = parameterValues.get(i);
                if (parameterValue == null) {
                    parameterValue = "";
                }
                String encodedParameterValue = encode(parameterValue, charset);
                result.append(encodedParameterName).append('=').append(encodedParameterValue);
                if (i < parameterValues.size() - 1) {
                    result.append('&');
                }
            }
        }

        return result.toString();
    }

    public static String encode(String text, String charset) {

        if (text == null) {
            return null;
        }

        final String encoded;
        try {
            encoded = URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to UTF-8, and if even that fails the text is
            // returned unencoded.
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                return text;
            }
        }

        return encoded;
    }

    /**
     * The first list seen for a name is copied, so later addAll calls never touch the inputs;
     * {a:[1]} and {a:[2], b:[3]} merge to {a:[1, 2], b:[3]}.
     */
    public static Map<String, List<String>> mergeParameters(Map<String, List<String>>... paramsToMerge) {
        Map<String, List<String>> merged = new HashMap<>();

        for (Map<String, List<String>> params : paramsToMerge) {
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                if (merged.containsKey(param.getKey())) {
                    merged.get(param.getKey()).addAll(param.getValue());
                } else {
                    merged.put(param.getKey(), new ArrayList<>(param.getValue()));
                }
            }
        }

        return merged;
    }

}
