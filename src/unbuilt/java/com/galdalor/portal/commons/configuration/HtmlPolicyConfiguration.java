/*
 * Loads an HTML whitelist from the YAML resource at the bound location after the properties under
 * portal.security.html.policy.whitelist are set, rejects it if any attribute name is allowed twice
 * on the same element, and can render it as JSON. afterPropertiesSet does the load and then the
 * check, so the whitelist is null until it has run and a duplicate fails startup.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.buildingblocks.context.ContextScoped;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.commons.configuration.html.policy.Attribute;
import com.galdalor.portal.commons.configuration.html.policy.Whitelist;
import com.galdalor.portal.commons.configuration.utils.YamlParser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "portal.security.html.policy.whitelist")
@ContextScoped
public class HtmlPolicyConfiguration implements InitializingBean {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Null and empty fields are left out of the JSON that toJsonString writes.
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    private final YamlParser yamlParser;
    private final ResourceLoader resourceLoader;

    private Whitelist whitelist;
    private String location;

    @Autowired
    public HtmlPolicyConfiguration(ResourceLoader resourceLoader, YamlParser yamlParser) {
        this.resourceLoader = resourceLoader;
        this.yamlParser = yamlParser;
    }

    private Resource getWhitelistLocation() {
        return resourceLoader.getResource(location);
    }

    /**
     * Records, for each attribute name, the elements of the first attribute entry that names it;
     * each later entry with that name is checked against the stored set only and is never merged
     * into it. E.g. href on [a] then href on [a, img] throws for a, while href on [a], href on
     * [link], href on [link] passes.
     */
    private void validate() {
        final List<Attribute> attributes = whitelist.getAllAttributes();
        final Map<String, Set<String>> attributesMap = new HashMap<>();
        for (Attribute attribute : attributes) {
            for (String attributeName : attribute.getNames()) {
                final Set<String> elements = new HashSet<>(attribute.getOnElements());
                if (attributesMap.containsKey(attributeName)) {
                    validateDuplication(attributesMap, attribute, attributeName);
                } else {
                    attributesMap.put(attributeName, elements);
                }
            }
        }
    }

    private void validateDuplication(Map<String, Set<String>> attributesMap, Attribute attribute, String attributeName) {
        final Set<String> storedElements = attributesMap.get(attributeName);
        // Throws on the first element shared with the stored set, naming both the attribute and
        // the element.
        for (String elementName : attribute.getOnElements()) {
            if (storedElements.contains(elementName)) {
                throw new BackbaseConfigurationException("Duplicated HTML Policy configuration entry, attr: '"
                    + attributeName + "', on element: '" + elementName + "'");
            }
        }
    }

    public String toJsonString() {
        try {
            // Jackson failures are rethrown as the portal's configuration exception, keeping the
            // cause.
            return OBJECT_MAPPER.writeValueAsString(getWhitelist());
        } catch (JsonProcessingException e) {
            throw new BackbaseConfigurationException("Could not write the Whitelist as JSON.", e);
        }
    }

    public Whitelist getWhitelist() {
        return whitelist;
    }

    public void afterPropertiesSet() {
        // location must be set before this runs, because the resource is resolved from it.
        whitelist = yamlParser.loadYamlAs(getWhitelistLocation(), Whitelist.class);
        validate();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
