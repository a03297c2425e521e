/*
 * Registers a RestTemplate bean marked @LoadBalanced, so Spring Cloud resolves request hosts as
 * service names, as in the URLs RegistryService builds.
 */
package com.galdalor.portal.commons.configuration;

import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class LoadBalancerAutoConfiguration {

    @Bean
    @LoadBalanced
    public RestTemplate loadBalancedRestTemplate() {
        return new RestTemplate();
    }
}
