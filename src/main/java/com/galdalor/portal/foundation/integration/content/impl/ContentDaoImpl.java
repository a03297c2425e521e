/*
 * Forwards servlet GET, POST, PUT and DELETE requests to a configured content service destination
 * and streams the answers back. It also posts JSON queries, fetches statistics and clears caches
 * on that service. Each proxy method first checks that the proxy is enabled. It then maps the
 * incoming URL onto the destination and copies the query string, headers and a remembered session
 * cookie onto an Apache HttpClient request. After running it through one lazily built client, it
 * copies status, headers and body into the servlet response and stores any new session cookie. The
 * pooled connection manager is sized after construction and closed on shutdown, and all proxied
 * calls share the client, the pool and the single session cookie field.
 */
package com.galdalor.portal.foundation.integration.content.impl;

import com.galdalor.portal.commons.api.content.ContentHost;
import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.commons.api.content.util.PreemptiveAuthInterceptor;
import com.galdalor.portal.commons.api.content.util.RestUtils;
import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ProxyConnectionException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.content.ContentDao;
import com.galdalor.portal.foundation.integration.content.api.domain.CSDocument;
import com.galdalor.portal.foundation.integration.content.api.domain.CSQueryRequest;
import com.galdalor.portal.foundation.integration.content.impl.logging.LogEvents;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * DAO implementation for content service
 */
@Component
public class ContentDaoImpl implements ContentDao {

    /**
     * Marker in the incoming URL: everything after it is appended to the destination, and
     * createProxyUrl cuts the request URI back to end with it.
     */
    private static final String SERVICE_PROXY = "/content";
    private static final String CONNECTION_TO_CONTENTSERVICES_FAILED = "Connection to content service failed";
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentDaoImpl.class);
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";

    /**
     * One Jackson mapper serializes query requests and parses resolve responses.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Precomputed so resolve can read a JSON array straight into a Collection of CSDocument
     * without building the type on each call.
     */
    private final CollectionType csDocumentCollectionType = mapper.getTypeFactory()
            .constructCollectionType(Collection.class, CSDocument.class);

    /**
     * Last session cookie seen from the content service, held in one field shared by all callers
     * and sent on every later proxied request; it is replaced by newer ones but never cleared.
     */
    private String sessionCookie;

    private ContentConfiguration contentConfiguration;
    private ItemDao<Item> itemDao;

    /**
     * Stays null until the first request builds it in setupHttpClient; afterwards every call
     * reuses it.
     */
    private CloseableHttpClient httpClient;

    /**
     * Owns the pooled connections for the client; its limits are set in afterPropertiesSet and it
     * is closed in destroy.
     */
    private final PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();

    @Autowired
    public ContentDaoImpl(@Qualifier("contentConfiguration") ContentConfiguration contentConfiguration,
            @Qualifier("itemDao") ItemDao itemDao) {
        this.contentConfiguration = contentConfiguration;
        this.itemDao = itemDao;
    }

    /**
     * Runs once after injection, so the configuration is present; it applies the per-route and
     * total connection limits to the pool that the client is later built on.
     */
    @PostConstruct
    public void afterPropertiesSet() {
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(contentConfiguration.getDefaultMaxConnectionsPerRoute());
        poolingHttpClientConnectionManager.setMaxTotal(contentConfiguration.getPoolSize());
    }

    /**
     * Synchronized with its own null check, so concurrent first requests build only one client.
     * Connect and socket timeouts both use the configured timeout. The configured username and
     * password are offered for any host, port and realm. The preemptive interceptor is placed at
     * the head of the request interceptors.
     */
    private synchronized void setupHttpClient() {
        if (httpClient == null) {
            HttpClientBuilder builder = HttpClientBuilder.create();
            builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(contentConfiguration.getTimeOut())
                    .setSocketTimeout(contentConfiguration.getTimeOut()).build());
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM);
            UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(
                    contentConfiguration.getUsername(), contentConfiguration.getPassword());
            credentialsProvider.setCredentials(authScope, usernamePasswordCredentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
            builder.addInterceptorFirst(new PreemptiveAuthInterceptor());
            builder.setConnectionManager(poolingHttpClientConnectionManager);
            httpClient = builder.build();
        }
    }

    /**
     * Unsynchronized fast path; only while no client exists does a caller enter the synchronized
     * setup.
     */
    private CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            setupHttpClient();
        }
        return httpClient;
    }

    @Override
    public Collection<CSDocument> resolve(CSQueryRequest queryRequest) {
        CloseableHttpResponse httpResponse;
        HttpPost postMethod = new HttpPost(contentConfiguration.getDestination() + "/api/content");
        try {
            String payload = mapper.writeValueAsString(queryRequest);
            postMethod.setEntity(new StringEntity(payload, ContentType.create("application/json", StandardCharsets.UTF_8)));
            httpResponse = null;
        } catch (JsonProcessingException e) {
            throw new FoundationRuntimeException(e);
        }
        try {
            httpResponse = getHttpClient().execute(postMethod);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode != HttpServletResponse.SC_OK) {
                throw new FoundationRuntimeException("Could not resolve content query request. Response code: "
                        + responseCode);
            }
            // Parsing reads the entity stream directly; close later consumes whatever bytes remain
            // so the connection can return to the pool.
            return mapper.readValue(httpResponse.getEntity().getContent(), csDocumentCollectionType);
        } catch (Exception e) {
            throw new FoundationRuntimeException(e);
        } finally {
            close(postMethod, httpResponse);
        }
    }

    @Override
    public ModelMap getContentStatistics() {
        ContentHost host;
        try {
            host = new ContentHost(contentConfiguration.getDestination(), contentConfiguration.getUsername(),
                    contentConfiguration.getPassword(), null);
        } catch (URISyntaxException e) {
            LOGGER.info("Invalid content host");
            return null;
        }
        try {
            RestTemplate rest = RestUtils.createRestAuthenticationTemplate(host);
            ResponseEntity<ModelMap> responseMap = rest.getForEntity(contentConfiguration.getDestination()
                    + "/admin/cs_statistics/full_statistics", ModelMap.class);
            return responseMap.getBody();
        } catch (Exception e) {
            LOGGER.error(com.galdalor.portal.commons.api.content.logging.LogEvents.ERROR.FETCHING_CONTENT_STATISTICS_FAILED, e);
        }
        return null;
    }

    @Override
    public void deleteContentHibernateCache() {
        ContentHost host = null;
        try {
            host = new ContentHost(contentConfiguration.getDestination(), contentConfiguration.getUsername(),
                    contentConfiguration.getPassword(), null);
        } catch (URISyntaxException e) {
            LOGGER.info("Invalid content host");
        }
        try {
            RestTemplate rest = RestUtils.createRestAuthenticationTemplate(host);
            rest.delete(contentConfiguration.getDestination() + "/admin/caches");
        } catch (Exception e) {
            LOGGER.error(com.galdalor.portal.commons.api.content.logging.LogEvents.ERROR.CLEARING_CONTENT_CACHES_FAILED, e);
        }
    }

    @Override
    public int doGet(HttpServletRequest request, HttpServletResponse response) {
        // The enabled check comes first, so no URL is built and no connection is taken while the
        // proxy is off.
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.GET_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException(
                    "Content proxy is disabled, no destination, username or password set");
        }
        HttpGet httpRequest = new HttpGet(createProxiedUrl(request.getRequestURL().toString()));

        // Runs after the request is created because copyQueryParameters rebuilds that request's
        // URI with the incoming query.
        copyQueryParameters(httpRequest, request);
        copyRequestHeaders(httpRequest, request);
        setSessionCookie(httpRequest);
        CloseableHttpResponse httpResponse = null;
        int responseCode;
        try {
            httpResponse = getHttpClient().execute(httpRequest);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            // A 401 means the configured credentials were rejected; it is logged and thrown before
            // anything is written to the servlet response.
            validateResponseCode(responseCode, LogEvents.ERROR.GET_CONTENT_PROXY_CREDENTIALS);
            LOGGER.debug("{} response for URL {} statusCode {}", new String[] { HttpGet.METHOD_NAME,
                    httpRequest.getURI().toString(), String.valueOf(responseCode) });

            Header contentTypeHeader = httpResponse.getFirstHeader(CONTENT_TYPE_HEADER);
            // The content type is set only when upstream sends a non-empty value, otherwise the
            // servlet default stays.
            if (contentTypeHeader != null && !StringUtils.isEmpty(contentTypeHeader.getValue())) {
                response.setContentType(contentTypeHeader.getValue());
            }
            // Headers and status are set before the body is copied, because once body bytes are
            // flushed the servlet response is committed and headers can no longer change.
            copyResponseHeaders(request, response, httpResponse);
            extractSessionCookie(httpResponse);
            response.setStatus(responseCode);

            copyResponseBody(httpResponse, response);
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_GET, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            close(httpRequest, httpResponse);
        }
        return responseCode;
    }

    @Override
    public int doPost(HttpServletRequest request, HttpServletResponse response) {
        return doEntityEnclosing(request, response, HttpPost.METHOD_NAME);
    }

    @Override
    public int doPut(HttpServletRequest request, HttpServletResponse response) {
        return doEntityEnclosing(request, response, HttpPut.METHOD_NAME);
    }

    @Override
    public int doDelete(HttpServletRequest request, HttpServletResponse response) {
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.GET_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException(
                    "Content proxy is disabled, no destination, username or password set");
        }
        // Example: query string objectId=42&x=1 yields 42; if the item store references it, the
        // delete is refused before any upstream call.
        if (isObjectUsed(parseObjectIdFromQuery(request.getQueryString()))) {
            LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED);
            throw new ContentItemCannotBeDeletedException(
                    LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED.getMessage());
        }

        HttpDelete httpRequest = new HttpDelete(createProxiedUrl(request.getRequestURL().toString()));
        copyQueryParameters(httpRequest, request);
        copyRequestHeaders(httpRequest, request);
        setSessionCookie(httpRequest);
        CloseableHttpResponse httpResponse = null;
        int responseCode;
        try {
            httpResponse = getHttpClient().execute(httpRequest);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            LOGGER.debug("{} response for URL {} statusCode {}", new String[] { HttpDelete.METHOD_NAME,
                    httpRequest.getURI().toString(), String.valueOf(responseCode) });
            validateResponseCode(responseCode, LogEvents.ERROR.DELETE_CONTENT_PROXY_CREDENTIALS);
            copyResponseHeaders(request, response, httpResponse);
            extractSessionCookie(httpResponse);
            response.setStatus(responseCode);
            // Flushing commits status and headers even though no body is written.
            response.getOutputStream().flush();
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_PUT_POST, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            close(httpRequest, httpResponse);
        }

        return responseCode;
    }

    /**
     * Shared by doPost and doPut: methodName selects the request class, and any other name is
     * rejected before headers are copied.
     */
    private int doEntityEnclosing(HttpServletRequest request, HttpServletResponse response, String methodName) {
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.PUT_POST_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException(
                    "Content proxy is disabled, no destination, username or password set");
        }

        HttpEntityEnclosingRequestBase proxyRequest;
        if (HttpPost.METHOD_NAME.equals(methodName)) {
            proxyRequest = new HttpPost(createProxiedUrl(request.getRequestURL().toString()));

        } else if (HttpPut.METHOD_NAME.equals(methodName)) {
            proxyRequest = new HttpPut(createProxiedUrl(request.getRequestURL().toString()));

        } else {
            throw new FoundationRuntimeException("Unsupported method");
        }
        copyQueryParameters(proxyRequest, request);
        copyRequestHeaders(proxyRequest, request);
        setSessionCookie(proxyRequest);
        CloseableHttpResponse httpResponse = null;
        int responseCode;
        try {
            // Streams the servlet input as the entity with the declared length; a negative length,
            // which getContentLength returns when unknown, leaves the length unspecified for
            // HttpClient.
            proxyRequest.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength()));
            httpResponse = getHttpClient().execute(proxyRequest);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            // The guard skips building the argument array when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} response for URL {} statusCode {}", new String[] { methodName,
                        proxyRequest.getURI().toString(), Integer.toString(responseCode) });
            }

            // Credentials verification
            validateResponseCode(responseCode, LogEvents.ERROR.PUT_POST_CONTENT_PROXY_CREDENTIALS);

            // Set content for response
            Header contentTypeHeader = httpResponse.getFirstHeader(CONTENT_TYPE_HEADER);
            if (contentTypeHeader != null && !StringUtils.isEmpty(contentTypeHeader.getValue())) {
                response.setContentType(contentTypeHeader.getValue());
            }
            copyResponseHeaders(request, response, httpResponse);
            extractSessionCookie(httpResponse);
            response.setStatus(responseCode);
            copyResponseBody(httpResponse, response);
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_PUT_POST, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            close(proxyRequest, httpResponse);
        }

        return responseCode;
    }

    /**
     * Consumes the response entity and closes the response.
     * If closing fails, the connection of the request is released.
     * */
    private void close(HttpRequestBase httpRequest, CloseableHttpResponse httpResponse) {
        // Does nothing when no response exists, for example when execute threw. consumeQuietly
        // reads any remaining entity bytes so the pooled connection can be reused.
        if (httpResponse != null) {
            EntityUtils.consumeQuietly(httpResponse.getEntity());
            try {
                httpResponse.close();
            } catch (IOException e) {
                httpRequest.releaseConnection();
            }
        }
    }

    private String createProxiedUrl(String requestURL) {
        if (requestURL.contains(SERVICE_PROXY)) {
            String path = requestURL.substring(requestURL.indexOf(SERVICE_PROXY) + SERVICE_PROXY.length());
            LOGGER.debug("CMIS Proxy, proxied url: {}", contentConfiguration.getDestination() + path);
            return this.contentConfiguration.getDestination() + path;
        } else {
            throw new FoundationRuntimeException("Unsupported proxy URL: " + requestURL);
        }
    }

    /**
     * Returns the URI prefix before the first occurrence of path, with the marker appended.
     * Example: /portal/content/x with /content gives /portal/content.
     */
    private String createProxyUrl(String requestURL, String path) {
        if (requestURL.contains(path)) {
            String subStr = requestURL.substring(0, requestURL.indexOf(path));
            return subStr + SERVICE_PROXY;
        } else {
            throw new FoundationRuntimeException("Unsupported proxy URL: " + requestURL);
        }
    }

    /**
     * Every value of every incoming header is added, so multi-valued headers keep all their
     * values. Length and transfer-encoding headers are skipped.
     */
    private void copyRequestHeaders(HttpRequestBase method, HttpServletRequest request) {
        LOGGER.debug("Copying request headers");
        @SuppressWarnings("unchecked")
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // the proxied request sets its own length and transfer encoding
            if (HttpHeaders.TRANSFER_ENCODING.equalsIgnoreCase(headerName)
                    || HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(headerName)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Enumeration<String> headerValues = request.getHeaders(headerName);
            while (headerValues.hasMoreElements()) {
                String headerValue = headerValues.nextElement();
                method.addHeader(headerName, headerValue);
            }
        }
        // Adds the portal-side base path under content_proxy_url, for example /portal/content for
        // a request URI of /portal/content/x.
        method.addHeader("content_proxy_url", createProxyUrl(request.getRequestURI(), SERVICE_PROXY));

    }

    /**
     * Replaces any query on the already built URI with the raw incoming query string; a malformed
     * result is logged and rethrown as ProxyConnectionException.
     */
    private void copyQueryParameters(HttpRequestBase requestBase, HttpServletRequest request) {
        try {
            URIBuilder uriBuilder = new URIBuilder(requestBase.getURI());
            uriBuilder.setQuery(request.getQueryString());
            requestBase.setURI(uriBuilder.build());
        } catch (URISyntaxException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_GET, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        }
    }

    /**
     * Cookie headers are skipped because the session cookie is kept in this class instead of
     * reaching the browser. An Atom content type is rewritten to application/xml only for user
     * agents containing MSIE 6 or MSIE 7. addHeader appends, so repeated upstream headers stay
     * repeated.
     */
    private void copyResponseHeaders(HttpServletRequest request, HttpServletResponse response,
                                     HttpResponse httpResponse) {
        LOGGER.debug("Copying response headers");
        for (Header header : httpResponse.getAllHeaders()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName()) || "Set-Cookie2".equalsIgnoreCase(header.getName())) {
                // these are set and handled separately
                continue;
            }
            if (CONTENT_TYPE_HEADER.equalsIgnoreCase(header.getName())
                    && "application/atom+xml".equals(header.getValue())
                    && StringUtils.hasText(request.getHeader("User-Agent"))
                    && (request.getHeader("User-Agent").contains("MSIE 6") || request.getHeader("User-Agent").contains(
                    "MSIE 7"))) {
                response.addHeader(header.getName(), "application/xml");
            } else {
                response.addHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Set-Cookie2 is read only when no Set-Cookie header exists. Only the first value containing
     * JSESSIONID is stored, and later matches are ignored. The regex turns ;Path=/ that follows a
     * word character into a bare semicolon, so JSESSIONID=ab12;Path=/ is stored as
     * JSESSIONID=ab12; and other attributes stay in the stored text.
     */
    private void extractSessionCookie(HttpResponse httpResponse) {
        Header[] cookieHeaders = httpResponse.getHeaders("Set-Cookie");
        if (cookieHeaders == null || cookieHeaders.length == 0) {
            // try alternative
            cookieHeaders = httpResponse.getHeaders("Set-Cookie2");
        }
        if (cookieHeaders == null || cookieHeaders.length == 0) {
            return;
        }
        for (Header cookieHeader : cookieHeaders) {
            if (cookieHeader.getValue().contains("JSESSIONID")) {
                // strip the root path attribute from the stored session cookie
                String newCookieHeader = cookieHeader.getValue().replaceAll("\\b;Path=/", ";");
                LOGGER.debug("Session cookie value replaced");
                this.sessionCookie = newCookieHeader;
                return;
            }
        }
    }

    /**
     * Sends the stored value verbatim as the Cookie header; until the first session cookie
     * arrives, no Cookie header is added.
     */
    private void setSessionCookie(HttpRequestBase method) {
        if (this.sessionCookie != null) {
            LOGGER.debug("Sending session cookie");
            method.addHeader("Cookie", this.sessionCookie);
        }
    }

    /**
     * Only 401 is treated as a failure; every other status, including 403 and 5xx, is passed
     * through to the servlet response.
     */
    private void validateResponseCode(int responseCode, ErrorLogEvent logEvent) {
        if (responseCode == HttpServletResponse.SC_UNAUTHORIZED) {
            LOGGER.error(logEvent);
            throw new FoundationConfigurationException("Content proxy username or password incorrect");
        }
    }

    /**
     * A missing response or entity leaves the body empty. IOUtils.copy returns -1 instead of the
     * count for more than Integer.MAX_VALUE bytes, so the logged number is only informative.
     */
    private void copyResponseBody(HttpResponse httpResponse, HttpServletResponse response) throws IOException {
        if (httpResponse != null && httpResponse.getEntity() != null) {
            LOGGER.debug("Response body found, copying");
            LOGGER.debug("{} header value {}", CONTENT_LENGTH_HEADER, httpResponse.getHeaders(CONTENT_LENGTH_HEADER));
            int copiedBytes = IOUtils.copy(httpResponse.getEntity().getContent(), response.getOutputStream());
            LOGGER.debug("Number of bytes copied {}", copiedBytes);
            response.getOutputStream().flush();
        }
    }

    /**
     * True when the item store holds any reference to the given content object id.
     */
    private boolean isObjectUsed(String objectId) {
        return itemDao.hasAnyReferenceToContentItem(objectId);
    }

    /**
     * Takes the value of the first parameter: the text after the first equals sign up to the first
     * ampersand. Without an ampersand the end is the string length. Without an equals sign,
     * indexOf gives -1, so the substring starts at 0 and the whole first parameter is returned.
     */
    private String parseObjectIdFromQuery(String query) {
        int end = query.indexOf("&");
        if (end < 0) {
            end = query.length();
        }
        return query.substring(query.indexOf('=') + 1, end);
    }

    /**
     * closes client connection manager
     */
    @PreDestroy
    public void destroy() {
        // Shuts down the pool shared with the client, so proxied calls made after shutdown cannot
        // obtain connections.
        poolingHttpClientConnectionManager.close();
    }

}
