package com.galdalor.portal.commons.configuration;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class EurekaRegistryService implements RegistryService {

    @Override
    public String getContentServiceUrl() {
        // A new builder is used on each call, so no URL is cached.
        return UriComponentsBuilder.newInstance()
            .scheme("http").host(RegistryService.SERVICE_NAME_CONTENT_SERVICES).build().toUriString();
    }

    @Override
    public String getProvisioningUrl() {
        return UriComponentsBuilder.newInstance()
            .scheme("http").host(RegistryService.SERVICE_NAME_PROVISIONING).build().toUriString();
    }
}
