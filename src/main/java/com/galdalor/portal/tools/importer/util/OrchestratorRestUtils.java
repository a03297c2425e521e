package com.galdalor.portal.tools.importer.util;

import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.orchestrator.integration.util.BackbaseCsrfRestTemplate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Utility class for REST operations against orchestrator hosts.
 */
public final class OrchestratorRestUtils {

    private OrchestratorRestUtils() {
    }

    /**
     * Creates a RestTemplate with the authentication credentials of the given Host.
     *
     * @param pHost Host to authenticate
     * @return RestTemplate to access the given host
     */
    public static RestTemplate createRestAuthenticationTemplate(final Host pHost) {

        ClientHttpRequestFactory commons = new HttpComponentsClientHttpRequestFactory();

        RestTemplate rest = createRestTemplate(commons, pHost.getHostType());

        // Configure credentials from host
        if (StringUtils.hasText(pHost.getUser()) && StringUtils.hasLength(pHost.getPassword())) {
            // Preemptive: the credentials go with the first request instead of waiting for a
            // 401 challenge.
            rest.getInterceptors().add(new BasicAuthorizationInterceptor(pHost.getUser(), pHost.getPassword()));
        }

        // Add message converters
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        // This list replaces the template's defaults, so only XML JAXB, string, form and
        // byte-array bodies can be read or written.
        converters.add(new Jaxb2RootElementHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        rest.setMessageConverters(converters);
        return rest;
    }

    private static RestTemplate createRestTemplate(final ClientHttpRequestFactory commons, final HostType hostType) {
        // Portal servers need CSRF handling
        if (HostType.PORTAL_SERVER.equals(hostType)) {
            // The buffering factory lets the response body be read more than once, for example by
            // an error handler after inspection; portal servers get the CSRF-aware template.
            return new BackbaseCsrfRestTemplate(new BufferingClientHttpRequestFactory(commons));
        } else {
            return new RestTemplate(new BufferingClientHttpRequestFactory(commons));
        }
    }
}
