/*
 * Gives one place to read portal settings drawn from three injected configuration beans, mostly
 * passing values through and deriving a few: an editorial flag, a debug flag and the JWT signing
 * key as a Properties object. Nothing is cached; each call reads the current bean values.
 */
package com.galdalor.portal.commons.configuration;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("applicationConfiguration")
public class ApplicationConfiguration {

    private final PortalProperties portalProperties;
    private final JWTConfiguration jwtConfiguration;
    private final DynamicUrlConfiguration dynamicUrlConfiguration;
    private static final String PROPERTY_ENABLED = "enabled";

    @Autowired
    public ApplicationConfiguration(PortalProperties portalProperties, JWTConfiguration jwtConfiguration,
        DynamicUrlConfiguration dynamicUrlConfiguration) {
        this.portalProperties = portalProperties;
        this.jwtConfiguration = jwtConfiguration;
        this.dynamicUrlConfiguration = dynamicUrlConfiguration;
    }

    /**
     * @return the identifier used for dynamic state links
     */
    public String getDynamicStateLinkIdentifier() {
        return dynamicUrlConfiguration.getIdentifier();
    }

    /**
     * @return Identification string of the Portal Application, taken from the YML configuration
     */
    public String getPortalAppName() {
        return portalProperties.getAppname();
    }

    public String getGeneratedContentDir() {
        // Null when the generated-content map has no "dir" entry.
        return portalProperties.getGeneratedContent().get("dir");

    }

    public boolean isEditorial() {
        // Case-insensitive, so "Editorial" counts; a null role gives false.
        return "editorial".equalsIgnoreCase(portalProperties.getEnvrole());
    }

    public boolean isDebug() {
        // The debug map must hold an "enabled" entry, since its value is unboxed to a primitive
        // boolean.
        return portalProperties.getDebug().get(PROPERTY_ENABLED);
    }

    public String getJwtKeyValue() {
        return jwtConfiguration.getValue();
    }

    public Properties getJwtAsProperties() {
        // A new Properties object on each call; both JWT values must be non-null, since Properties
        // rejects null values.
        Properties p = new Properties();
        p.setProperty("sso.jwt.internal.signature.key.type", jwtConfiguration.getType());
        p.setProperty("sso.jwt.internal.signature.key.value", jwtConfiguration.getValue());
        return p;
    }
}
