/*
 * Forwards a proxied request to its target over HTTP with Apache Commons HttpClient and turns the
 * reply into a MutableProxyResponse. executeRequest builds a client on the shared connection
 * manager. configureHttpProxy then applies timeouts and, from the optional data provider config,
 * an outbound HTTP proxy with optional NTLM/Basic credentials. configureHttpRequest next builds a
 * GET or POST that carries the request's query parameters, body and headers. The small getters
 * read named config parameters, which verifyDataProviderConfigParameters checks before use. Each
 * call creates its own client, method and state, so only the connection manager and the two
 * default timeouts are shared between calls.
 */
package com.galdalor.portal.ptc.provider.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.common.Header;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;
import com.galdalor.portal.ptc.common.matching.WildcardPatternMatcher;
import com.galdalor.portal.ptc.config.element.DataProviderConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyRequestException;
import com.galdalor.portal.ptc.exception.ProxyResourceRetrieveException;
import com.galdalor.portal.ptc.provider.DataProvider;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ProxyResponseFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Applies Http communication
 * <p>
 *
 */
public class HttpDataProviderImpl extends AbstractDataProviderImpl implements DataProvider
{
    private static final StrictLogger log = LoggerFactory.MP.logger(HttpDataProviderImpl.class);

    /**
     * Handed to every HttpClient created per request, so all requests draw their connections from
     * this one manager.
     */
    private final MultiThreadedHttpConnectionManager connectionManager;

    /**
     * Connection-manager timeout in milliseconds, used when there is no config or the config lacks
     * connectionTimeout.
     */
    private final int defaultConnectionTimeout;

    /**
     * Socket read timeout in milliseconds, used when there is no config or the config lacks
     * socketTimeout.
     */
    private final int defaultSocketTimeout;

    public HttpDataProviderImpl(final MultiThreadedHttpConnectionManager connectionManager, final int defaultConnectionTimeout,
        final int defaultSocketTimeout)
    {
        this.connectionManager = connectionManager;
        this.defaultConnectionTimeout = defaultConnectionTimeout;
        this.defaultSocketTimeout = defaultSocketTimeout;
    }

    /**
     * Rejects a blank URL before any client is built. On success the response factory builds the
     * result from the executed method. An unknown host is not thrown; it is answered with a 404
     * response whose body names the URL. Other transport failures become
     * ProxyResourceRetrieveException. The ConnectException catch must stay ahead of the
     * IOException catch, because ConnectException and HttpException are both IOException
     * subclasses.
     */
    @Override
    public MutableProxyResponse executeRequest(final DataProviderConfig dataProviderConfig,
        final MutableProxyContext mutableProxyContext, final ProxyRequest proxyRequest) throws UnsupportedEncodingException
    {
        final String requestUrl = proxyRequest.getURL();
        if (StringUtils.isBlank(requestUrl))
        {
            throw new ProxyRequestException("The PTC request should contain an [url] parameter");
        }

        final HttpClient client = new HttpClient(this.connectionManager);
        configureHttpProxy(proxyRequest, dataProviderConfig, client);
        final HttpMethodBase method = configureHttpRequest(proxyRequest);

        // Created up front so the UnknownHostException branch has an object to fill; on success
        // the factory's response replaces it.
        MutableProxyResponse mutableProxyResponse = new MutableProxyResponse();
        try
        {
            // Any HTTP status from the target, error codes included, passes through to the
            // factory; only transport failures reach the catch blocks.
            client.executeMethod(method);

            final ProxyResponseFactory proxyResponseFactory = ProxyServiceLocator.getProxyResponseFactory();
            mutableProxyResponse = proxyResponseFactory.createMutableProxyResponse(proxyRequest, method);
        }
        catch (final HttpException e)
        {
            throw new ProxyResourceRetrieveException("Exception appeared while retrieving the requested resource", e);
        }
        catch (final UnknownHostException e)
        {
            mutableProxyResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
            mutableProxyResponse.setBody("The proxy can't find the server at " + proxyRequest.getURL());
            return mutableProxyResponse;
        }
        catch (final ConnectException e)
        {
            throw new ProxyResourceRetrieveException("Connection refused", e);
        }
        catch (final IOException e)
        {
            throw new ProxyResourceRetrieveException("Exception appeared while retrieving the requested resource", e);
        }
        finally
        {
            // Runs on every path, including the early 404 return, and after the factory has built
            // the response, so the factory must read everything it needs from the method before
            // this point.
            method.releaseConnection();
        }

        return mutableProxyResponse;
    }

    /**
     * Appends the GET parameters to the URL whatever the method is. Only GET and POST, matched
     * case-insensitively, are accepted; any other method name throws ProxyRequestException.
     */
    private HttpMethodBase configureHttpRequest(final ProxyRequest proxyRequest) throws UnsupportedEncodingException
    {
        final String url = addParametersToURL(proxyRequest.getURL(), proxyRequest.getGetParameters(),
            proxyRequest.getEncoding());
        final HttpMethodBase method;

        if (HTTP_METHOD_GET.equalsIgnoreCase(proxyRequest.getMethod()))
        {
            method = new GetMethod(url);

            // Redirects are followed automatically only for GET requests.
            method.setFollowRedirects(true);

        }
        else if (HTTP_METHOD_POST.equalsIgnoreCase(proxyRequest.getMethod()))
        {
            // Before the headers are copied below, content-length is removed from the incoming
            // request, so the new body's length is not joined by a stale value. The cast requires
            // the request to be a MutableProxyRequest.
            final PostMethod postMethod = new PostMethod(url);

            ((MutableProxyRequest) proxyRequest).removeHeader(HEADER_CONTENT_LENGTH);

            // A raw body takes precedence: form parameters are sent only when there are no body
            // bytes, and then each value of a repeated name becomes its own pair.
            if (proxyRequest.getPostBody() == null)
            {
                for (final Entry<String, String[]> param : proxyRequest.getPostParameters().entrySet())
                {
                    for (final String value : param.getValue())
                    {
                        postMethod.addParameter(param.getKey(), value);
                    }
                }
            }
            else
            {
                postMethod.setRequestEntity(new ByteArrayRequestEntity(proxyRequest.getPostBody()));
            }

            method = postMethod;
        }
        else
        {
            throw new ProxyRequestException("HTTP Request method " + proxyRequest.getMethod() + " was not recognized.");
        }

        /* Headers */
        final List<Header> headers = proxyRequest.getHeaders();
        // Each value of a multi-valued header is added as its own request header.
        for (final Header header : headers)
        {
            final List<String> headerValues = header.getValues();

            for (final String headerValue : headerValues)
            {
                method.addRequestHeader(header.getName(), headerValue);
            }
        }

        return method;

    }

    /**
     * Sets defaults first so that a null config still gets them. The later overrides take effect
     * because the client holds this same params object. The outbound proxy is applied only when
     * shouldUseHttpProxy allows it.
     */
    private void configureHttpProxy(final ProxyRequest proxyRequest, final DataProviderConfig dataProviderConfig,
        final HttpClient client)
    {
        // default timeouts, overridden below by the data provider config when present
        HttpClientParams params = new HttpClientParams();
        params.setConnectionManagerTimeout(this.defaultConnectionTimeout);
        params.setSoTimeout(this.defaultSocketTimeout);
        client.setParams(params);

        if (dataProviderConfig == null)
        {
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug("loading properties from [data-provider] config");
        }

        // Validation runs even when the proxy will not be used for this URL, so a bad port or a
        // missing credential fails every request made through this config.
        verifyDataProviderConfigParameters(dataProviderConfig);

        long connectionTimeout = getConnectionTimeout(dataProviderConfig);
        params.setConnectionManagerTimeout(connectionTimeout);
        int socketTimeout = getSocketTimeout(dataProviderConfig);
        params.setSoTimeout(socketTimeout);

        if (shouldUseHttpProxy(dataProviderConfig, proxyRequest))
        {
            final String hostname = getHttpProxyHostname(dataProviderConfig);
            final int port = getHttpProxyPort(dataProviderConfig);
            client.getHostConfiguration().setProxy(hostname, port);

            // Boolean.valueOf is true only for "true" in any case, the same test
            // shouldAuthenticateToHttpProxy applies, so the username and password checked during
            // verification are the ones used here.
            final boolean authenticated = Boolean.valueOf(dataProviderConfig.getParamValue(PARAM_AUTHENTICATE));
            if (authenticated)
            {
                // Basic is tried before NTLM when the proxy offers both.
                final List<String> authpref = new LinkedList<String>();
                authpref.add(AuthPolicy.BASIC);
                authpref.add(AuthPolicy.NTLM);
                client.getParams().setParameter("http.auth.proxy-scheme-pref", authpref);

                final HttpState state = new HttpState();

                final String username = getHttpProxyUsername(dataProviderConfig);
                final String password = getHttpProxyPassword(dataProviderConfig);
                // A missing domain becomes an empty string for NTCredentials, and the proxy
                // hostname fills its host argument.
                final String domain = getHttpProxyDomain(dataProviderConfig) != null ? getHttpProxyDomain(dataProviderConfig)
                    : "";

                final NTCredentials credentials = new NTCredentials(username, password, hostname, domain);
                // AuthScope.ANY lets these credentials answer a proxy challenge from any host,
                // port or realm.
                state.setProxyCredentials(AuthScope.ANY, credentials);

                // A fresh HttpState per request keeps these credentials on this client only, even
                // though clients share the connection manager.
                client.setState(state);
            }
        }
    }

    private String getHttpProxyDomain(final DataProviderConfig dataProviderConfig)
    {
        return dataProviderConfig.getParamValue(PARAM_DOMAIN);
    }

    /**
     * Verifies if all parameters are setup correctly.
     */
    private void verifyDataProviderConfigParameters(final DataProviderConfig dataProviderConfig)
    {
        // Checks run only when a hostname is configured. The port must then be present and parse
        // as an int, and when authenticate is "true" both username and password must be non-null.
        // Without a hostname nothing is checked.
        final boolean usingHttpProxyServer = hasHttpProxyHostnameParam(dataProviderConfig);
        if (usingHttpProxyServer)
        {
            if (!hasHttpProxyPortParam(dataProviderConfig))
            {
                throw new ProxyRequestException("parameter [port] of Data Provider [" + dataProviderConfig.getId()
                    + "] is required");
            }
            else
            {
                /* checking if exceptions are thrown when it tries to parse the int */
                getHttpProxyPort(dataProviderConfig);
            }

            if (this.shouldAuthenticateToHttpProxy(dataProviderConfig))
            {
                final String username = getHttpProxyUsername(dataProviderConfig);
                if (username == null)
                {
                    throw new ProxyRequestException(
                        "because we need to authenticate to the HTTP Proxy Server, the parameter [username] of Data Provider ["
                            + dataProviderConfig.getId() + "] is required");
                }

                final String password = getHttpProxyPassword(dataProviderConfig);
                if (password == null)
                {
                    throw new ProxyRequestException(
                        "because we need to authenticate to the HTTP Proxy Server, the parameter [password] of Data Provider ["
                            + dataProviderConfig.getId() + "] is required");
                }
            }
        }
    }

    private boolean hasHttpProxyHostnameParam(final DataProviderConfig dataProviderConfig)
    {
        return getHttpProxyHostname(dataProviderConfig) != null;
    }

    private String getHttpProxyHostname(final DataProviderConfig dataProviderConfig)
    {
        return dataProviderConfig.getParamValue(PARAM_HOSTNAME);
    }

    private boolean hasHttpProxyPortParam(final DataProviderConfig dataProviderConfig)
    {
        return dataProviderConfig.getParamValue(PARAM_PORT) != null;
    }

    /**
     * A non-numeric value throws ProxyRequestException with the config id; so does a missing one,
     * since Integer.parseInt(null) throws NumberFormatException.
     */
    private int getHttpProxyPort(final DataProviderConfig dataProviderConfig)
    {
        try
        {
            return Integer.parseInt(dataProviderConfig.getParamValue(PARAM_PORT));
        }
        catch (final NumberFormatException e)
        {
            throw new ProxyRequestException("invalid [port] parameter for Data Provider [" + dataProviderConfig.getId() + "]",
                e);
        }
    }

    private boolean shouldAuthenticateToHttpProxy(final DataProviderConfig dataProviderConfig)
    {
        final String authenticateParam = dataProviderConfig.getParamValue(PARAM_AUTHENTICATE);
        // Any other value, including a missing parameter, means no authentication.
        return "true".equalsIgnoreCase(authenticateParam);
    }

    private String getHttpProxyUsername(final DataProviderConfig dataProviderConfig)
    {
        return dataProviderConfig.getParamValue(PARAM_USERNAME);
    }

    private String getHttpProxyPassword(final DataProviderConfig dataProviderConfig)
    {
        return dataProviderConfig.getParamValue(PARAM_PASSWORD);
    }

    /**
     * A missing value falls back to the constructor default, and an unparseable one throws
     * ProxyRequestException. Example: "5000" returns 5000L, which is passed on as the
     * connection-manager timeout.
     */
    private long getConnectionTimeout(final DataProviderConfig dataProviderConfig)
    {
        final String connectionTimeoutParam = dataProviderConfig.getParamValue(PARAM_CONNECTION_TIMEOUT);

        if (connectionTimeoutParam == null)
        {
            return this.defaultConnectionTimeout;
        }

        try
        {
            return Long.parseLong(connectionTimeoutParam);
        }
        catch (final NumberFormatException e)
        {
            throw new ProxyRequestException("invalid [" + PARAM_CONNECTION_TIMEOUT + "] parameter for Data Provider ["
                + dataProviderConfig.getId() + "]", e);
        }
    }

    /**
     * Same fallback and failure rules as getConnectionTimeout, parsed as an int for the socket
     * read timeout.
     */
    private int getSocketTimeout(final DataProviderConfig dataProviderConfig)
    {
        final String socketTimeoutParam = dataProviderConfig.getParamValue(PARAM_SOCKET_TIMEOUT);

        if (socketTimeoutParam == null)
        {
            return this.defaultSocketTimeout;
        }

        try
        {
            return Integer.parseInt(socketTimeoutParam);
        }
        catch (final NumberFormatException e)
        {
            throw new ProxyRequestException("invalid [" + PARAM_SOCKET_TIMEOUT + "] parameter for Data Provider ["
                + dataProviderConfig.getId() + "]", e);
        }
    }

    /**
     * The proxy is used only when the config is enabled, the URL matches no exclusion pattern and
     * a hostname is configured.
     */
    private boolean shouldUseHttpProxy(final DataProviderConfig dataProviderConfig, final ProxyRequest proxyRequest)
    {
        return dataProviderConfig.isEnabled() && !verifyIfURLIsInExcludedList(proxyRequest, dataProviderConfig)
            && hasHttpProxyHostnameParam(dataProviderConfig);
    }

    /**
     * Returns true at the first excludeList pattern that wildcard-matches the full request URL; a
     * missing list excludes nothing.
     */
    private boolean verifyIfURLIsInExcludedList(final ProxyRequest proxyRequest, final DataProviderConfig dataProviderConfig)
    {
        final List<String> proxyURLsExcludeList = dataProviderConfig.getParamValues(PARAM_EXCLUDE_LIST);

        if (proxyURLsExcludeList != null)
        {
            final String requestURL = proxyRequest.getURL();
            final PatternMatcher urlMatcher = new WildcardPatternMatcher();

            for (final String notProxifiedURL : proxyURLsExcludeList)
            {
                if (urlMatcher.match(requestURL, notProxifiedURL))
                {
                    return true;
                }
            }
        }

        return false;
    }

}
