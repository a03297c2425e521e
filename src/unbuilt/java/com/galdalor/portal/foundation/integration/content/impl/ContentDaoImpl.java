/*
 * Forwards servlet requests whose URL contains "/content" to a configured content service, using
 * Commons HttpClient with preemptive credentials from ContentConfiguration. GET, DELETE and the
 * shared POST/PUT path all follow the same steps: check the proxy is enabled, map the URL to the
 * destination, copy the request headers, add a content_proxy_url header and any stored session
 * cookie, execute, reject 401, then copy the status, headers and (except for DELETE) the body back
 * to the servlet response. The sessionCookie field is instance state shared by every call: each
 * response may replace it and each later request sends it. DELETE first asks itemDao whether the
 * object named by the query string is still referenced, and refuses if it is.
 */
package com.galdalor.portal.foundation.integration.content.impl;

import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ProxyConnectionException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.content.ContentDao;
import com.galdalor.portal.foundation.integration.content.impl.logging.LogEvents;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring component so its fields marked with Autowired are injected with the
 * "contentConfiguration" and "itemDao" beans.
 */
@Component
public class ContentDaoImpl implements ContentDao {

    /**
     * Marker path segment. Everything after its first occurrence is appended to the destination,
     * and everything before it, plus the segment itself, is the public proxy endpoint.
     */
    private static final String SERVICE_PROXY = "/content";
    private static final String CONNECTION_TO_CONTENTSERVICES_FAILED = "Connection to content service failed";
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentDaoImpl.class);
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";

    /**
     * 
     * Session cookie used for sticky session to proxy.
     */
    private String sessionCookie;
    
    /**
     * 
     * Content management configuration.
     */
    @Autowired
    @Qualifier("contentConfiguration")
    private ContentConfiguration contentConfiguration;

    /**
     * Consulted only by doDelete, to refuse deleting content that items still reference.
     */
    @Autowired
    @Qualifier("itemDao")
    private ItemDao<Item> itemDao;

    @Override
    public int doGet(HttpServletRequest request, HttpServletResponse response) {
        // The configuration check comes before any HTTP object is built, so a disabled proxy fails
        // fast with a configuration exception and never contacts the service.
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.GET_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException("Content proxy is disabled, no destination, username or password set");
        }
        
        GetMethod getMethod = new GetMethod(createProxiedUrl(request.getRequestURL().toString()));
        // A fresh client is built for each call, and passing true asks the connection manager to
        // close the connection on release, so no connection is pooled between requests.
        HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
        // Preemptive mode sends the configured credentials with the first request instead of
        // waiting for a challenge; the scope accepts any host, port and realm.
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(contentConfiguration.getUsername(), contentConfiguration.getPassword()));
        
        // getRequestURL excludes the query string, so the query has to be copied onto the method
        // separately.
        getMethod.setQueryString(request.getQueryString());
        copyRequestHeaders(request, getMethod, createProxyUrl(request.getRequestURL().toString(), SERVICE_PROXY));
        // The stored cookie is added after the copied client headers, so it travels alongside any
        // Cookie header the browser sent.
        setSessionCookie(getMethod);
        int responseCode = 0;
        try {
            responseCode = client.executeMethod(getMethod);
            // Validation runs before anything is written to the servlet response, so a 401
            // surfaces as a configuration exception rather than being relayed to the client.
            validateResponseCode(responseCode, LogEvents.ERROR.GET_CONTENT_PROXY_CREDENTIALS);
            LOGGER.debug("{} response for URL {} statusCode {}", new String[]{"GET", getMethod.getURI().toString(), String.valueOf(responseCode)});
            // Content-Type is set explicitly here. copyResponseHeaders also adds it and may
            // rewrite the Atom type for old MSIE agents.
            if (getMethod.getResponseHeader(CONTENT_TYPE_HEADER) != null) {
                response.setContentType(getMethod.getResponseHeader(CONTENT_TYPE_HEADER).getValue()); 
            }
            copyResponseHeaders(request, response, getMethod);
            // Runs after every response, so the next proxied request, from any caller of this
            // instance, reuses the newest JSESSIONID.
            extractSessionCookie(getMethod);
            // The status is set before the body is streamed, because it cannot change once the
            // servlet response is committed.
            response.setStatus(responseCode);
            copyResponseBody(getMethod, response);
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_GET, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            getMethod.releaseConnection();
        }
        // Returns the status the content service reported; no return happens when an exception is
        // thrown.
        return responseCode;
    }

    @Override
    public int doPost(HttpServletRequest request, HttpServletResponse response) {
        // POST and PUT share doEntityEnclosing, which differs from doGet mainly in sending the
        // request body.
        return doEntityEnclosing(request, response, "POST");
    }
    
    @Override
    public int doPut(HttpServletRequest request, HttpServletResponse response) {
        return doEntityEnclosing(request, response, "PUT");
  	}
    
    @Override
    public int doDelete(HttpServletRequest request, HttpServletResponse response) {
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.GET_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException("Content proxy is disabled, no destination, username or password set");
        }
        
        // The first query parameter's value is taken as the object id, and the delete is refused
        // if any item still refers to it.
        if (isObjectUsed(parseObjectIdFromQuery(request.getQueryString()))) {
        	LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED);
       		throw new ContentItemCannotBeDeletedException(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED.getMessage());
        }
        
        DeleteMethod deleteMethod = new DeleteMethod(createProxiedUrl(request.getRequestURL().toString()));
        HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(contentConfiguration.getUsername(), contentConfiguration.getPassword()));

        deleteMethod.setQueryString(request.getQueryString());
        copyRequestHeaders(request, deleteMethod, createProxyUrl(request.getRequestURL().toString(), SERVICE_PROXY));
        setSessionCookie(deleteMethod);

        // Unlike GET and PUT/POST, no Content-Type is set and no body is copied back; only the
        // status and headers are relayed.
        int responseCode = 0;
        try {
            responseCode = client.executeMethod(deleteMethod);
            LOGGER.debug("{} response for URL {} statusCode {}", new String[]{"DELETE", deleteMethod.getURI().toString(), String.valueOf(responseCode)});
            validateResponseCode(responseCode, LogEvents.ERROR.DELETE_CONTENT_PROXY_CREDENTIALS);
            copyResponseHeaders(request, response, deleteMethod);
            extractSessionCookie(deleteMethod);
            response.setStatus(responseCode);
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_PUT_POST, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            deleteMethod.releaseConnection();
        }
        return responseCode;
    }
    
	/**
	 * methodName selects the HttpClient method class; any value other than "POST" or "PUT" fails
	 * before a client is created.
	 */
	private int doEntityEnclosing(HttpServletRequest request, HttpServletResponse response, String methodName) {		
        if (!contentConfiguration.isEnabled()) {
            LOGGER.warn(LogEvents.WARN.PUT_POST_CONTENT_PROXY_DISABLED);
            throw new FoundationConfigurationException("Content proxy is disabled, no destination, username or password set");
        }
        
    	EntityEnclosingMethod method;
    	if ("POST".equals(methodName)) {
    		method = new PostMethod(createProxiedUrl(request.getRequestURL().toString()));
    	} else if ("PUT".equals(methodName)) {
    		method = new PutMethod(createProxiedUrl(request.getRequestURL().toString()));
    	} else {
            throw new FoundationRuntimeException("Unsupported method");
    	}
        
        HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(contentConfiguration.getUsername(), contentConfiguration.getPassword()));

        method.setQueryString(request.getQueryString());
        copyRequestHeaders(request, method, createProxyUrl(request.getRequestURL().toString(), SERVICE_PROXY));
        setSessionCookie(method);

        int responseCode = 0;
        try {
            // The servlet input stream is passed on as the entity with the request's content type.
            // Content-Length and Transfer-Encoding are not copied from the client, so the entity
            // determines how the body is framed.
            method.setRequestEntity(new InputStreamRequestEntity(request.getInputStream(), request.getContentType()));
            responseCode = client.executeMethod(method);
            // The guard avoids building the argument array when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} response for URL {} statusCode {}", new String[]{methodName, method.getURI().toString(), Integer.toString(responseCode)});
            }
            
            validateResponseCode(responseCode, LogEvents.ERROR.PUT_POST_CONTENT_PROXY_CREDENTIALS);
            if (method.getResponseHeader(CONTENT_TYPE_HEADER) != null) {
                response.setContentType(method.getResponseHeader(CONTENT_TYPE_HEADER).getValue());
            }
            copyResponseHeaders(request, response, method);
            extractSessionCookie(method);
            response.setStatus(responseCode);
            copyResponseBody(method, response);
            LOGGER.debug("Finished reading response");
        } catch (IOException e) {
        	LOGGER.error(LogEvents.ERROR.CONTENT_PROXY_PUT_POST, e.getMessage());
            throw new ProxyConnectionException(CONNECTION_TO_CONTENTSERVICES_FAILED, e);
        } finally {
            method.releaseConnection();
        }
        return responseCode;    	
	}

	/**
	 * Creates the requested URL translated from the contentproxy.
	 * 
	 * @param requestURL
	 *            the request url
	 * @return the string
	 */
    private String createProxiedUrl(String requestURL) {
        if (requestURL.contains(SERVICE_PROXY)) {
        	String path = requestURL.substring(requestURL.indexOf(SERVICE_PROXY) + SERVICE_PROXY.length());
            LOGGER.debug("CMIS Proxy, proxied url: {}", contentConfiguration.getDestination() + path);
            return contentConfiguration.getDestination() + path;
        } else {
            throw new FoundationRuntimeException("Unsupported proxy URL: " + requestURL);
        }
    }

    private String createProxyUrl(String requestURL, String path) {
        if (requestURL.contains(path)) {
            return requestURL.substring(0, requestURL.indexOf(path)) + SERVICE_PROXY;
        } else {
            throw new FoundationRuntimeException("Unsupported proxy URL: " + requestURL);
        }
    }

    /**
     * Copy request headers and add a content_proxy_url header that contains the endpoint of the proxy.
     * Skips Transfer-Encoding and Content-Length
     * 
     * @param request
     *            {@link HttpServletRequest}
     * @param method
     * @param contentProxyUrl
     */
    private void copyRequestHeaders(HttpServletRequest request, HttpMethod method, String contentProxyUrl) {
        LOGGER.debug("Copying request headers");
        // Each value of a repeated header is added as its own header, so multi-valued headers keep
        // all their values.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (!"Transfer-Encoding".equalsIgnoreCase(headerName) && !"Content-Length".equalsIgnoreCase(headerName)) {
                Enumeration<String> headerValues = request.getHeaders(headerName);
                while (headerValues.hasMoreElements()) {
                    String headerValue = headerValues.nextElement();
                    method.addRequestHeader(new Header(headerName, headerValue, true));
                }
            }
        }
        // Added after the copied headers, so it is always present, whatever the client sent.
        method.addRequestHeader("content_proxy_url", contentProxyUrl);
    }
    
    /**
     * Copy response headers. Skip Set-Cookie or Set-Cookie2 and not create a new cookie.
     * Atom content is sent as application/xml to MSIE 6 and 7.
     * 
     * @param request
     * @param response
     * @param method
     */
    private void copyResponseHeaders(HttpServletRequest request, HttpServletResponse response, HttpMethod method) {
        LOGGER.debug("Copying response headers");
        // Set-Cookie and Set-Cookie2 are never passed to the browser; the service session is kept
        // on this side through extractSessionCookie instead.
        for (Header header : method.getResponseHeaders()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getName()) && !"Set-Cookie2".equalsIgnoreCase(header.getName())) {
                if (CONTENT_TYPE_HEADER.equalsIgnoreCase(header.getName())) {
                    // The value must match "application/atom+xml" exactly, so a value with a
                    // charset parameter, or a user agent other than MSIE 6 or 7, is copied
                    // unchanged.
                    if ("application/atom+xml"
                            .equals(header.getValue())
                            && StringUtils.hasText(request.getHeader("User-Agent"))
                            && (request.getHeader("User-Agent").contains("MSIE 6") || request
                                    .getHeader("User-Agent").contains("MSIE 7"))) {
                        response.addHeader(header.getName(), "application/xml");
                    } else {
                        response.addHeader(header.getName(), header.getValue());
                    }
                } else {
                    response.addHeader(header.getName(), header.getValue());
                }
            }
        }
    }

    /**
     * extract session cookie from response
     * 
     * @param method
     */
    private void extractSessionCookie(HttpMethod method) {
        // Set-Cookie2 headers are read only when no Set-Cookie header is present.
        Header[] cookieHeaders = method.getResponseHeaders("Set-Cookie");
        if (cookieHeaders == null || cookieHeaders.length == 0) {
            cookieHeaders = method.getResponseHeaders("Set-Cookie2");
        }
        if (cookieHeaders != null && cookieHeaders.length != 0) {
            for (Header cookieHeader : cookieHeaders) {
                // The first header containing JSESSIONID wins, and its whole value, including
                // attributes, becomes the Cookie sent later.
                if (cookieHeader.getValue().contains("JSESSIONID")) {
                    // For example, "JSESSIONID=abc;Path=/" becomes "JSESSIONID=abc;". The word
                    // boundary needs a word character right before the semicolon, so "abc; Path=/"
                    // with a space is left as is.
                    String newCookieHeader = cookieHeader.getValue().replaceAll("\\b;Path=/", ";");
                    LOGGER.debug("Session cookie value updated");
                    sessionCookie = newCookieHeader;
                    break;
                }
            }
        }
    }

    /**
     * Set session cookie in request
     * 
     * @param method
     */
    private void setSessionCookie(HttpMethod method) {
        // Stays null until some response has carried a JSESSIONID cookie, and until then no Cookie
        // header is added.
        if (sessionCookie != null) {
            LOGGER.debug("Sending session cookie");
            method.addRequestHeader(new Header("Cookie", sessionCookie));
        }
    }

    private void validateResponseCode(int responseCode, ErrorLogEvent logEvent) {
        // Only 401 is treated as an error here; any other code, such as 404 or 500, is relayed to
        // the client as a normal response.
        if (responseCode == 401) {
            LOGGER.error(logEvent);
            throw new FoundationConfigurationException("Content proxy username or password incorrect");
        }
    }

    /**
     * Copies response body received in <tt>method</tt> to output stream of <tt>response</tt>
     * 
     * @param method
     *            from which body should be obtained
     * @param response
     *            instance which response stream should be used
     * @throws IOException
     */
    private void copyResponseBody(HttpMethodBase method, HttpServletResponse response) throws IOException {
        InputStream csResponse = method.getResponseBodyAsStream();
        // A null stream means the response has no body, so the servlet response is left without
        // one.
        if (csResponse != null) {
            LOGGER.debug("Response body found, copying");
            LOGGER.debug("{} header value {}", CONTENT_LENGTH_HEADER, method.getResponseHeader(CONTENT_LENGTH_HEADER));
            // IOUtils.copy returns -1 instead of the count when more than Integer.MAX_VALUE bytes
            // are copied.
            int copiedBytes = IOUtils.copy(method.getResponseBodyAsStream(), response.getOutputStream());
            LOGGER.debug("Number of bytes copied {}", copiedBytes);
            // The flush pushes the copied bytes to the client before the connection is released in
            // the caller's finally block.
            response.getOutputStream().flush();
        }
    }
    
    /**
     * Delegates entirely to itemDao; true means at least one item references the content object.
     */
    private boolean isObjectUsed(final String objectId) {
    	return itemDao.hasAnyReferenceToContentItem(objectId);
    }
    
    /**
     * Takes the value of the first query parameter as the object id.
     * 
     * @return objectId
     */
    private String parseObjectIdFromQuery(String query) {
    	// For "id=abc&x=1", end is 6 and '=' is at index 2, so the result is "abc". Parameter
    	// names are ignored, and a query without '=' such as "abc" is returned whole because
    	// indexOf gives -1 and the start becomes 0.
    	int end = query.indexOf("&");
    	if (end < 0) {
    		end = query.length();
    	}
    	return query.substring(query.indexOf('=') + 1, end);
    }

}
