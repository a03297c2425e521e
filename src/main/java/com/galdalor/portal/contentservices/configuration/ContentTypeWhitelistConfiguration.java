package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Configuration for allowed content types.
 */
@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.whitelist")
public class ContentTypeWhitelistConfiguration implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentTypeWhitelistConfiguration.class);
    private List<MediaType> whitelist;
    private String allowedContentTypes;
    private boolean enabled;

    @Override
    public void afterPropertiesSet() {
        whitelist = isEnabled() ? populateWhiteList() : Collections.singletonList(MediaType.ALL);
    }

    public List<MediaType> getWhitelist() {
        return Collections.unmodifiableList(whitelist);
    }

    private List<MediaType> populateWhiteList() {
        LOGGER.debug("Allowed content types: {}", allowedContentTypes);
        // Splits on commas only, and needs allowedContentTypes to be set whenever enabled is true.
        List<String> mediaTypes = Arrays.asList(allowedContentTypes.split(","));
        return MediaType.parseMediaTypes(mediaTypes);
    }

    public String getAllowedContentTypes() {
        return allowedContentTypes;
    }

    public void setAllowedContentTypes(String allowedContentTypes) {
        this.allowedContentTypes = allowedContentTypes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
