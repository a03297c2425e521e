/*
 * Activates the content-reference stream bindings and registers a message handler built around the
 * generated content service. Unlike the auditing configuration, it has no property condition of
 * its own.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.portal.contentservices.repository.service.GeneratedContentService;
import com.galdalor.portal.contentservices.repository.stream.contentref.ContentRefEventBindings;
import com.galdalor.portal.contentservices.repository.stream.contentref.ContentRefMessageHandler;

import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableBinding(ContentRefEventBindings.class)
public class ContentRefMessagingConfiguration {

    @Bean
    public ContentRefMessageHandler contentRefMessageHandler(GeneratedContentService generatedContentService) {
        return new ContentRefMessageHandler(generatedContentService);
    }

}
