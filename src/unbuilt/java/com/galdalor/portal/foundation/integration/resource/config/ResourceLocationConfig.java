package com.galdalor.portal.foundation.integration.resource.config;

import com.galdalor.portal.commons.configuration.FileSystemProperties;
import com.galdalor.portal.commons.configuration.ResourceLocationConfiguration;
import com.galdalor.portal.foundation.integration.resource.content.ContentServicesDao;
import com.galdalor.portal.foundation.integration.resource.impl.ContentServicesResourceReader;
import com.galdalor.portal.foundation.integration.resource.impl.ContentServicesResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.ExternalResourceReader;
import com.galdalor.portal.foundation.integration.resource.impl.ExternalResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemResourceReader;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemResourceWriter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration to set up resource readers and writers for various implementations,
 * selected by the {@code portal.resourcelocation.profile} property.
 */
@Configuration
class ResourceLocationConfig {

    /**
     * Configuration class to initialize file system related beans.
     */
    @Configuration
    @ConditionalOnProperty(
            prefix = "portal.resourcelocation",
            name = "profile",
            havingValue = "filesystem"
    )
    static class FilesystemResourceLocationConfig {

        /**
         * Create an instance of {@link FilesystemResourceReader}.
         *
         * @param config {@link ResourceLocationConfiguration} instance.
         *
         * @return {@link FilesystemResourceReader} instance.
         */
        @Bean
        @RefreshScope
        @SuppressWarnings("unused")
        FilesystemResourceReader rootResourceReader(final ResourceLocationConfiguration config) {
            // Only one of the three nested configurations is active, chosen by the exact profile
            // value; any other value creates no reader or writer at all.
            return new FilesystemResourceReader(config);
        }

        /**
         * Create an instance of {@link FilesystemResourceWriter}.
         *
         * @param config {@link ResourceLocationConfiguration} instance.
         *
         * @return {@link FilesystemResourceWriter} instance.
         */
        @Bean
        @RefreshScope
        @SuppressWarnings("unused")
        FilesystemResourceWriter resourceWriter(final ResourceLocationConfiguration config) {
            // Refresh scope rebuilds this writer when configuration is refreshed, so it must not
            // hold state that has to survive a refresh.
            return new FilesystemResourceWriter(config);
        }
    }

    /**
     * Configuration class to initialize content services related beans.
     */
    @Configuration
    @ConditionalOnProperty(
        prefix = "portal.resourcelocation",
        name = "profile",
        havingValue = "contentservices"
    )
    static class ContentServicesResourceLocationConfig {

        /**
         * Creates an instance of {@link ContentServicesResourceReader}.
         * @param contentServicesDao the content services dao to be used to retrieve documents.
         * @return {@link ContentServicesResourceReader} instance
         */
        @Bean
        @SuppressWarnings("unused")
        ContentServicesResourceReader rootResourceReader(
                final ContentServicesDao contentServicesDao
        ) {
            // The content services beans have no refresh scope, unlike the filesystem and external
            // ones, so they keep their dependencies until restart.
            return new ContentServicesResourceReader(contentServicesDao);
        }

        /**
         * Creates an instance of {@link ContentServicesResourceWriter}.
         * @param contentServicesDao the content services dao to be used to retrieve documents.
         * @param fileSystemProperties the filesystem properties.
         * @return {@link ContentServicesResourceWriter} instance
         */
        @Bean
        @SuppressWarnings("unused")
        ContentServicesResourceWriter resourceWriter(
                final ContentServicesDao contentServicesDao,
                final FileSystemProperties fileSystemProperties
        ) {
            // Bean names match across all three profiles, so consumers can inject
            // rootResourceReader and resourceWriter whichever profile is set.
            return new ContentServicesResourceWriter(contentServicesDao, fileSystemProperties);
        }

    }

    /**
     * Configuration class to initialize external resource related beans.
     */
    @Configuration
    @ConditionalOnProperty(
        prefix = "portal.resourcelocation",
        name = "profile",
        havingValue = "external"
    )
    static class ExternalResourceLocationConfig {

        /**
         * Create an instance of {@link ExternalResourceReader}.
         *
         * @param resourceLocationConfiguration {@link ResourceLocationConfiguration} instance.
         *
         * @return {@link ExternalResourceReader} instance.
         */
        @Bean
        @RefreshScope
        @SuppressWarnings("unused")
        ExternalResourceReader rootResourceReader(
                final ResourceLocationConfiguration resourceLocationConfiguration
        ) {
            // The external reader takes the location configuration, while its writer is built with
            // no arguments.
            return new ExternalResourceReader(resourceLocationConfiguration);
        }

        /**
         * Create an instance of {@link ExternalResourceWriter}.
         *
         * @return {@link ExternalResourceWriter} instance.
         */
        @Bean
        @RefreshScope
        @SuppressWarnings("unused")
        ExternalResourceWriter resourceWriter() {
            return new ExternalResourceWriter();
        }
    }
}
