/*
 * Builds RestTemplates that authenticate to a Host with HTTP basic credentials. The one-argument
 * method checks the host's user and password, wraps them, and hands off to the two-argument
 * method. That method scopes the credentials to the host's location and port, builds an Apache
 * HttpClient with the preemptive auth interceptor, picks the template class by host type, and
 * replaces the template's message converters. The class has only static members and cannot be
 * instantiated.
 */
package com.galdalor.portal.orchestrator.integration.util;

import com.galdalor.portal.commons.api.content.util.PreemptiveAuthInterceptor;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public final class RestUtils {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(RestUtils.class);

    private RestUtils() {
    }

    /**
     * Creates a rest Template with Http basic Authentication.
     * @return Template with Http basic Authentication
     */
    public static RestTemplate createRestAuthenticationTemplate(Host pHost) {
        // The user must contain non-whitespace text, whereas the password only needs to be
        // non-empty, so a password made of spaces is accepted.
        if (!StringUtils.hasText(pHost.getUser()) || !StringUtils.hasLength(pHost.getPassword())) {
            LOGGER.debug("The Portal Server user or password cannot be null or zero length strings");
            throw new IllegalArgumentException("The Portal Server user or password cannot be null or zero length strings!");
        }

        Credentials credentials = new UsernamePasswordCredentials(pHost.getUser(), pHost.getPassword());

        return createRestAuthenticationTemplate(pHost, credentials);
    }

    public static RestTemplate createRestAuthenticationTemplate(Host pHost, Credentials pCredentials) {

        // tells the client that the site requires authentication
        AuthScope scope = new AuthScope(pHost.getHostLocation(), pHost.getPort(), AuthScope.ANY_REALM);
        // The credentials apply only to requests that match this host and port, under any realm.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(scope, pCredentials);
        // addInterceptorFirst puts this interceptor ahead of the client's other request
        // interceptors.
        HttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider)
                .addInterceptorFirst(new PreemptiveAuthInterceptor()).build();

        ClientHttpRequestFactory commons = new HttpComponentsClientHttpRequestFactory(client);
        // Requests go through a buffering factory, so bodies are held in memory and can be read
        // more than once.
        RestTemplate rest = createRestTemplate(commons, pHost.getHostType());

        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new Jaxb2RootElementHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        // This list replaces the template's default converters; Spring uses the first converter in
        // order that can handle a type, so JAXB is tried before the String, form and byte-array
        // converters.
        rest.setMessageConverters(converters);

        return rest;
    }

    private static RestTemplate createRestTemplate(ClientHttpRequestFactory commons, HostType hostType) {
        // Only PORTAL_SERVER hosts get the CSRF-adding template; any other type, including null,
        // gets a plain RestTemplate.
        if(HostType.PORTAL_SERVER.equals(hostType)) {
            return new BackbaseCsrfRestTemplate(new BufferingClientHttpRequestFactory(commons));
        }
        return new RestTemplate(new BufferingClientHttpRequestFactory(commons));
    }
}
