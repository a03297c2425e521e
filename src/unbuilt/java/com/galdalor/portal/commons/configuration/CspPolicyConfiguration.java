/*
 * Loads a map of Content-Security-Policy headers from a YAML resource once the properties under
 * portal.security.csp are bound, and serves header values by key. afterPropertiesSet reads the
 * file at the bound location only when enabled, then checks that the main header is present,
 * failing startup with a configuration exception if not. The class carries no component
 * annotation; PortalConfigurationLoader registers it.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.commons.configuration.utils.YamlParser;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

@ConfigurationProperties(prefix = "portal.security.csp")
public class CspPolicyConfiguration implements InitializingBean {

    private final ResourceLoader resourceLoader;
    private final YamlParser yamlParser;

    private boolean enabled;
    private String location;
    private Map<String, String> policyAsMap;

    /**
     * Each constant's text is the key looked up in the loaded YAML map.
     */
    public enum Key {
        CSP("Content-Security-Policy"),
        CSP_REPORT("Content-Security-Policy-Report-Only"),
        CSP_DESIGN_MODE("Content-Security-Policy-Design-Mode"),
        CSP_REPORT_DESIGN_MODE("Content-Security-Policy-Report-Only-Design-Mode");

        private final String asString;

        Key(String asString) {
            this.asString = asString;
        }

        public String asString() {
            return asString;
        }

    }

    @Autowired
    public CspPolicyConfiguration(ResourceLoader resourceLoader, YamlParser yamlParser) {
        this.resourceLoader = resourceLoader;
        this.yamlParser = yamlParser;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String policyByKey(Key cspKey) {
        // Missing keys give an empty string; the map is only set once afterPropertiesSet has run.
        return policyAsMap.getOrDefault(cspKey.asString(), "");
    }

    @Override
    public void afterPropertiesSet() {
        // Loading comes first because validate reads the map it fills.
        loadConfigurationAsMap();
        validate();
    }

    private void loadConfigurationAsMap() {
        // When disabled, the location is never read and the map is empty, so policyByKey gives ""
        // for every key.
        policyAsMap = enabled ? yamlParser.loadYamlAs(getPolicyLocation(), Map.class) : new HashMap<>();
    }

    private void validate() {
        if (!enabled) {
            return;
        }
        // Only the main header is required; the report-only and design-mode entries may be absent.
        if (policyAsMap.get(Key.CSP.asString()) == null) {
            throw new BackbaseConfigurationException(Key.CSP.asString() + " header is not configured in policy");
        }
    }

    private Resource getPolicyLocation() {
        return resourceLoader.getResource(location);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
