package com.galdalor.portal.commons.api.content.util;

import com.galdalor.portal.commons.api.content.ContentHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Create a {@link RestTemplate} based on a Rest service.
 */
public final class RestUtils {

    private RestUtils() {
    }

    /**
     * Create a {@link RestTemplate} based on the provided host information.
     * @param host hostinformation.
     * @return {@link RestTemplate}.
     */
    public static RestTemplate createRestAuthenticationTemplate(final ContentHost host) {
        // A fresh HttpClient and template are built on every call, so no connection state is
        // shared between requests.
        final Credentials credentials = new UsernamePasswordCredentials(host.getUser(),
                host.getPassword());
        // Credentials apply only to this host and port, in any realm; requests to other hosts get
        // none.
        final AuthScope scope = new AuthScope(host.getHostName(), host.getPort(), AuthScope.ANY_REALM);
        final HttpClient client = new HttpClient();
        // Preemptive authentication sends the credentials with the first request instead of
        // waiting for a 401 challenge.
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(scope, credentials);
        // Disable retries of failed requests.
        client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
        final CommonsClientHttpRequestFactory commons = new CommonsClientHttpRequestFactory(client);
        final RestTemplate rest =  new RestTemplate(commons);

        // Only these converters are installed, replacing the defaults, so request and response
        // types must be JAXB root elements, Strings, forms or byte arrays.
        final List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        // The JAXB converter comes first so that annotated wrappers like the repositories list are
        // sent as XML.
        converters.add(new Jaxb2RootElementHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        rest.setMessageConverters(converters);

        return rest;
    }
}
