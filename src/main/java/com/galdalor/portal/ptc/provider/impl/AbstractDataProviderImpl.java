/*
 * Holds the constants that data provider classes share (HTTP method names, header names and the
 * keys of data provider configuration parameters) and a helper that appends query parameters to a
 * URL. Subclasses read their configuration through these keys and call the helper while building
 * an outgoing request.
 */
package com.galdalor.portal.ptc.provider.impl;

import com.galdalor.portal.ptc.provider.DataProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 *<p>
 * Abstract class for the data provider implementation classes
 *</p>
 */
public abstract class AbstractDataProviderImpl implements DataProvider
{
    protected static final String HTTP_METHOD_POST = "POST";

    protected static final String HTTP_METHOD_GET = "GET";

    protected static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";

    protected static final String HEADER_CONTENT_LENGTH = "content-length";

    protected static final String PARAM_PASSWORD = "password";

    protected static final String PARAM_USERNAME = "username";

    protected static final String PARAM_DOMAIN = "domain";

    protected static final String PARAM_AUTHENTICATE = "authenticate";

    protected static final String PARAM_HOSTNAME = "hostname";

    protected static final String PARAM_PORT = "port";

    protected static final String PARAM_EXCLUDE_LIST = "excludeList";

    protected static final String PARAM_CONNECTION_TIMEOUT = "connectionTimeout";

    protected static final String PARAM_SOCKET_TIMEOUT = "socketTimeout";


    /**
     * Appends each value of each parameter as a name=value pair, URL-encoding both in the given
     * charset, so a parameter with several values repeats its name. The first pair is preceded by
     * '?' unless the URL already contains one; later pairs use '&'. Example: url "/a?x=1" with {k:
     * ["v w"]} in UTF-8 gives "/a?x=1&k=v+w". An empty map returns the URL unchanged.
     */
    protected String addParametersToURL(final String url, final Map<String, String[]> getParameters, final String encoding)
        throws UnsupportedEncodingException
    {
        final StringBuffer urlBuff = new StringBuffer(url);

        boolean containsParams = StringUtils.contains(url, "?");

        for (final Entry<String, String[]> stringEntry : getParameters.entrySet())
        {
            final String name = stringEntry.getKey();
            final String[] values = stringEntry.getValue();

            for (final String value : values)
            {
                if (containsParams)
                {
                    urlBuff.append("&");
                }
                else
                {
                    urlBuff.append("?");

                    containsParams = true;
                }

                urlBuff.append(URLEncoder.encode(name, encoding));
                urlBuff.append("=");
                urlBuff.append(URLEncoder.encode(value, encoding));
            }
        }
        return urlBuff.toString();
    }

}
