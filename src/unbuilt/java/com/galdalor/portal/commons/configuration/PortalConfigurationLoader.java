/*
 * Turns on property binding for seven configuration classes, which also makes each of them a bean;
 * this is how CspPolicyConfiguration, which has no component annotation, gets into the context.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.configuration.persistence.PortalDatabaseConfiguration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({
    // Persistence
    PortalDatabaseConfiguration.class,
    HttpFirewallConfiguration.class,
    HibernatePropertiesConfiguration.class,
    GlobalExperienceConfiguration.class,
    CspPolicyConfiguration.class,
    JWTConfiguration.class,
    DynamicUrlConfiguration.class})
public class PortalConfigurationLoader {

}
