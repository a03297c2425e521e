/*
 * Builds a RestTemplate for one ContentHost, backed by an Apache HttpClient that carries the
 * host's user and password and does not retry failed requests. Its message converters are replaced
 * by four (JAXB XML, plain string, form and byte array), so callers can post JAXB objects and read
 * replies as Strings or JAXB types.
 */
package com.galdalor.portal.commons.api.content.util;

import com.galdalor.portal.commons.api.content.ContentHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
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
        final CredentialsProvider credentials = new BasicCredentialsProvider();
        // These credentials are matched only for requests to this host name and port, in any
        // realm.
        credentials.setCredentials(new AuthScope(host.getHostName(), host.getPort(), AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(host.getUser(), host.getPassword()));
        // The interceptor is registered ahead of any others, and with retries off a failed POST,
        // such as a repository creation, is not sent a second time.
        final HttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentials)
                .addInterceptorFirst(new PreemptiveAuthInterceptor())
                // Disable retries of failed requests.
                .disableAutomaticRetries().build();
        final RestTemplate rest =  new RestTemplate(new HttpComponentsClientHttpRequestFactory(client));

        final List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new Jaxb2RootElementHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        // setMessageConverters replaces the template's defaults, and the first converter that can
        // handle a type is used, so JAXB-annotated objects are written as XML before the String
        // converter is tried.
        rest.setMessageConverters(converters);

        return rest;
    }
}
