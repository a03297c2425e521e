package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Cache configuration.
 */
@Component
@ContextScoped
@ConfigurationProperties(prefix = "cache")
public class CacheConfiguration {

    private Map<String, String> cacheControl;

    /**
     * A "default" entry is required; lookups that fall through to it fail when it is missing.
     */
    public String getDefault() {
        Optional<String> forMimeType = getCacheControl("default");
        if (forMimeType.isPresent()) {
            return forMimeType.get();
        }
        throw new IllegalArgumentException("Default cache control value not defined");
    }

    private Optional<String> getCacheControl(String mimeType) {
        // If no cache-control map was bound, the map is null and every lookup throws
        // NullPointerException.
        final String property = cacheControl.get(mimeType);
        return Optional.ofNullable(property);
    }

    /**
     * Get all the {@code Cache-Control} HTTP Header values from the application properties.
     * 
     * @return all the {@code Cache-Control} HTTP Header values from the application properties.
     */
    public Map<String, String> getCacheControl() {
        return cacheControl;
    }

    /**
     * Determine the {@code Cache-Control} HTTP Header value for the given content type.
     * 
     * @param contentType The content type.
     * @return The {@code Cache-Control} HTTP Header value for the given content type.
     */
    public String determineCacheControlValue(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return getDefault();
        }

        // Lookup order is exact content type, then the part before "/", then default; "image/png"
        // tries "image/png", then "image", then "default".
        Optional<String> optionalCacheControl = getCacheControl(contentType);
        if (optionalCacheControl.isPresent()) {
            return optionalCacheControl.get();
        }
        String contentCategory = determineContentCategory(contentType);

        optionalCacheControl = getCacheControl(contentCategory);
        return optionalCacheControl.orElseGet(this::getDefault);
    }

    protected String determineContentCategory(String contentType) {
        if (contentType.indexOf('/') == -1) {
            return contentType;
        }
        return contentType.substring(0, contentType.indexOf('/'));
    }

    public void setCacheControl(Map<String, String> cacheControl) {
        this.cacheControl = cacheControl;
    }
}
