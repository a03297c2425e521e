package com.galdalor.portal.ptc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parses URL-encoded parameters, as found in a query string or a form post body.
 */
public final class RequestUtil {

    private RequestUtil() {
    }

    /**
     * Adds the parameters of a "a=1&amp;b=2&amp;a=3" text to the map; the values of a repeated name
     * are kept in order. A name without "=" gets an empty value.
     *
     * @param map the map to fill
     * @param data the URL-encoded text, may be null or empty
     * @param encoding the character encoding of the encoded bytes
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public static void parseParameters(Map<String, String[]> map, String data, String encoding)
            throws UnsupportedEncodingException {
        // A null or empty text returns at once and leaves the map untouched.
        if (StringUtils.isEmpty(data)) {
            return;
        }
        // StringUtils.split drops empty tokens, so "a=1&&b=2" yields two pairs, and a leading or
        // trailing '&' adds nothing.
        for (String pair : StringUtils.split(data, '&')) {
            // Only the first '=' separates name from value, so "a=b=c" gives name "a" and value
            // "b=c".
            int separator = pair.indexOf('=');
            String name = URLDecoder.decode(separator < 0 ? pair : pair.substring(0, separator), encoding);
            String value = separator < 0 ? "" : URLDecoder.decode(pair.substring(separator + 1), encoding);
            String[] values = map.get(name);
            // ArrayUtils.add returns a new array one longer, so a name already in the map before
            // the call gets the new value appended too.
            map.put(name, values == null ? new String[] {value} : (String[]) ArrayUtils.add(values, value));
        }
    }

    /**
     * Same as {@link #parseParameters(Map, String, String)} for a body given as bytes in the
     * encoding.
     */
    public static void parseParameters(Map<String, String[]> map, byte[] data, String encoding)
            throws UnsupportedEncodingException {
        if (data == null || data.length == 0) {
            return;
        }
        // The same encoding turns the bytes into text and then decodes the percent-escapes.
        parseParameters(map, new String(data, encoding), encoding);
    }
}
