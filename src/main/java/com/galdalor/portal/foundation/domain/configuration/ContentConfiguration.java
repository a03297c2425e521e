package com.galdalor.portal.foundation.domain.configuration;

import org.springframework.stereotype.Component;

/**
 * Application configuration retrieving content related information from Backbase system and sub configuration
 * files. This is proxy configuration for foundation configuration encapsulated.
 *
 */
@Component("contentConfiguration")
public class ContentConfiguration extends ProxyConfiguration {

    public ContentConfiguration() {
        // All lookups go through the "content" sub-configuration of ProxyConfiguration.
        super("content");
    }

}
