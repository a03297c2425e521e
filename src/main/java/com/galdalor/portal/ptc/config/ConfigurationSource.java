/*
 * Names one configuration input by an identifier and the loader that opens it, and carries a
 * property map along with it for the parser. The stream is opened only when getInputStream is
 * called.
 */
package com.galdalor.portal.ptc.config;

import com.galdalor.portal.ptc.common.resource.ResourceLoader;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class ConfigurationSource {

    private final ResourceLoader resourceLoader;
    private final String inputStreamIdentifier;
    private final Map<String, String> properties;

    public ConfigurationSource(ResourceLoader resourceLoader, String inputStreamIdentifier) {
        // No properties default to an immutable empty map rather than null.
        this(resourceLoader, inputStreamIdentifier, Collections.<String, String> emptyMap());
    }

    public ConfigurationSource(ResourceLoader resourceLoader, String inputStreamIdentifier,
            Map<String, String> propertiesMap) {
        this.inputStreamIdentifier = inputStreamIdentifier;
        this.resourceLoader = resourceLoader;
        // The map is kept by reference, not copied, so one map can be shared by several sources.
        this.properties = propertiesMap;
    }

    public InputStream getInputStream() {
        // Each call asks the loader again and nothing is cached here; loader exceptions such as
        // access denial pass straight through.
        return resourceLoader.loadResource(inputStreamIdentifier);
    }

    public String getInputStreamIdentifier() {
        return inputStreamIdentifier;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ConfigurationSource{ " + inputStreamIdentifier + " }";
    }
}
