/*
 * Binds a comma-separated whitelist under contentservices.content.document.properties into a set
 * of names. The setter strips every whitespace character before splitting, so " a, b ,a" becomes
 * {a, b}, with duplicates collapsed. Until the setter runs, getWhitelist returns null.
 */
package com.galdalor.portal.contentservices.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Document sanitizing configuration.
 */
@Component
@ContextScoped
@ConfigurationProperties(prefix = "contentservices.content.document.properties")
public class DocumentSanitizerConfiguration {
    private Set<String> whitelistSet;

    public Set<String> getWhitelist() {
        return whitelistSet;
    }

    public void setWhitelist(String whitelist) {
        whitelistSet = Stream.of(whitelist.replaceAll("\\s","").split(",")).map(String::new)
                .collect(Collectors.toSet());
    }
}
