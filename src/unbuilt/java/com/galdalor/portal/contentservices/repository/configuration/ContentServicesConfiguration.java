/*
 * Provides the HTTP client beans for calls to other services. One is a load-balanced RestTemplate
 * whose bean name, restTemplate, is the name the multi-tenancy configuration passes to its tenant
 * header post-processor. The other is a separate request factory bean that buffers request bodies.
 */
package com.galdalor.portal.contentservices.repository.configuration;

import org.springframework.boot.web.client.ClientHttpRequestFactorySupplier;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Configure RestTemplate using the Load Balancer.
 */
@Configuration
public class ContentServicesConfiguration {

    /**
     * Builds a load balanced RestTemplate.
     *
     * @param restTemplateBuilder        see RestTemplateBuilder
     * @return                           a customized RestTemplate
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        // ClientHttpRequestFactorySupplier picks the request factory from the HTTP client
        // libraries on the classpath, not from the getClientHttpRequestFactory bean.
        return restTemplateBuilder
            .requestFactory(new ClientHttpRequestFactorySupplier())
            .build();
    }

    @Bean
    public ClientHttpRequestFactory getClientHttpRequestFactory() {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        // Buffering holds the whole body in memory before sending, so its length is known up
        // front.
        clientHttpRequestFactory.setBufferRequestBody(true);
        return clientHttpRequestFactory;
    }

}
