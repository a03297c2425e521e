/*
 * Builds Spring RestTemplates and request entities for calls to the orchestrator. There are two
 * ways to authenticate. One starts from a Host-based template and can add an SSO header through an
 * interceptor. The other builds a fresh template whose HttpClient holds username/password
 * credentials scoped to the target host and port. Request entities can carry a Basic Authorization
 * header built from the user and password. All members are static.
 */
package com.galdalor.portal.tools.importer;

import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.tools.importer.util.OrchestratorRestUtils;
import com.galdalor.portal.tools.importer.util.SsoHeaderRequestInterceptor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/** RestTemplate authentication utils. */
public class RestClientHelper {

    /**
     * Sent as Content-Type on every entity from createAuthorizedHttpEntity, even when the entity
     * has no body.
     */
    private static final String XML_CONTENT_HEADER =
        "application/xml;charset=UTF-8";

    /**
     * Prevents instantiation; the class is used only through its static methods.
     */
    private RestClientHelper() {
    }

    /**
     * Creates RestTemplate for orchestation
     * @param host
     * @return template
     */
    public static RestTemplate createRestAuthenticationTemplate(final Host host) {
        // Passing a null header means no SSO interceptor is added.
        return createRestAuthenticationTemplate(host, null);
    }

    /**
     * Creates RestTemplate for orchestation
     * @param host
     * @param header
     *            preferred header
     * @return template
     */
    public static RestTemplate createRestAuthenticationTemplate(final Host host, final String header) {
        final RestTemplate restTemplate = OrchestratorRestUtils.createRestAuthenticationTemplate(host);
        if (header != null) {
            // The header must have the form "name:value" with at least one colon; with none,
            // namevalue has one element and reading namevalue[1] throws
            // ArrayIndexOutOfBoundsException. The split happens at every colon, so "H:a:b" yields
            // the value "a". Whitespace around each part is then stripped, so "X-Auth : abc" gives
            // name "X-Auth" and value "abc".
            final String[] namevalue = header.split(":");
            final String headerName = StringUtils.strip(namevalue[0]);
            final String headerValue = StringUtils.strip(namevalue[1]);
            final SsoHeaderRequestInterceptor interceptor = new SsoHeaderRequestInterceptor(headerName, headerValue);
            // The interceptor is appended to the template's existing interceptor list.
            restTemplate.getInterceptors().add(interceptor);
        }
        return restTemplate;
    }

    /**
     * Creates request entity with authentication headers
     * @param body
     * @param pUser username
     * @param pPassword password
     * @param pAcceptHeader accepting types
     * @return request entity
     * @throws UnsupportedEncodingException
     */
    public static <T> HttpEntity<T> createAuthorizedHttpEntity(
            final T body, final String pUser,
            final String pPassword, final String pAcceptHeader)
            throws UnsupportedEncodingException {
        final MultiValueMap<String, String> headers =
                createHeaders(pUser, pPassword, pAcceptHeader);
        HttpEntity<T> entity;
        // With a null body the entity carries headers only.
        if (body == null) {
            entity = new HttpEntity<T>(headers);
        } else {
            entity = new HttpEntity<T>(body, headers);
        }
        return entity;
    }

    /**
     * Creates RestTemplate for orchestation
     * 
     * @param location
     *            path to orchestrator.war
     * @param username
     *            user
     * @param password
     *            password
     * @return RestTemplate
     * @throws MalformedURLException
     */
    public static RestTemplate createAuthorizedRestTemplate(final String location,
            final String username, final String password) throws MalformedURLException {
        // Replaces RestTemplate's default converters with these two. Only String and form-encoded
        // bodies can be written or read.
        final List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());

        final Credentials credentials = new UsernamePasswordCredentials(username, password);
        final DefaultHttpClient client = new DefaultHttpClient();
        final URL url = new URL(location);
        final AuthScope authScope = new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM);
        // HttpClient sends these credentials when the server asks for authentication, not on the
        // first request.
        client.getCredentialsProvider().setCredentials(authScope, credentials);
        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(client);
        // Buffering the response lets its body be read more than once, for example by an
        // interceptor and then by a converter.
        final RestTemplate restTemplate = new RestTemplate(new BufferingClientHttpRequestFactory(requestFactory));
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }

    private static MultiValueMap<String, String> createHeaders(final String pUser,
            final String pPassword, final String pAcceptHeader) throws UnsupportedEncodingException {
        final MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        headers.add("Content-Type", XML_CONTENT_HEADER);
        // set replaces any existing Accept value, while add puts a value on the list; on this
        // fresh map both leave a single value.
        headers.set("Accept", pAcceptHeader);
        // Authorization is added only when both user and password are non-null; otherwise the
        // request goes without it.
        if (pUser != null && pPassword != null) {
            headers.set("Authorization", getAuthorizationHeader(pUser, pPassword));
        }
        return headers;
    }

    private static String getAuthorizationHeader(final String username, final String password)
            throws UnsupportedEncodingException {
        // Basic scheme: Base64 of "user:password" encoded as UTF-8, so user "user" with password
        // "pass" gives "Basic dXNlcjpwYXNz".
        return "Basic " + new String(Base64.encodeBase64(
                (username + ":" + password).getBytes("UTF-8")));
    }

}
