/*
 * Turns on property binding for the configuration classes listed in the annotation, each of which
 * takes its values from the prefix it declares, and also declares an SsoConfiguration bean through
 * a factory method.
 */
package com.galdalor.portal.contentservices.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration loader to load application configuration.
 */
@Configuration
@EnableConfigurationProperties({SearchConfiguration.class, CacheConfiguration.class, UsersConfiguration.class,
    SsoConfiguration.class, BlobStorageConfiguration.class, FileSystemConfiguration.class, CmisConfiguration.class,
    DocumentQueryConfiguration.class, DocumentSanitizerConfiguration.class, MessageDispatcherConfiguration.class,
    EventDispatcherPoolConfiguration.class, ContentTypeWhitelistConfiguration.class,
    VersionableMimeTypesConfiguration.class})
public class ConfigurationLoader {

    // Created with its no-argument constructor; any field values come from property binding.
    @Bean
    public SsoConfiguration ssoConfiguration() {
        return new SsoConfiguration();
    }

}
