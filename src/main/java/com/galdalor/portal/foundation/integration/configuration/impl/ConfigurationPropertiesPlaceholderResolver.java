package com.galdalor.portal.foundation.integration.configuration.impl;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Simple implementation of {@link PropertyPlaceholderConfigurer} that resolves
 * placeholders from the properties of {@link BackbaseConfiguration}.
 * 
 * <pre>
 * {@code
* &lt;bean id=&quot;propertyPlaceholderConfigurer&quot; class=&quot;com.galdalor.portal.foundation.integration.configuration.impl.ConfigurationPropertiesPlaceholderResolver&quot;>
 * &lt;constructor-arg ref=&quot;backbaseConfiguration&quot;/>
 * &lt;/bean>
 * }
 * </pre>
 */
public class ConfigurationPropertiesPlaceholderResolver extends
        PropertyPlaceholderConfigurer {

    /**
     * Creates {@link PropertyPlaceholderConfigurer} which will load the
     * parameters of the given configuration.
     * 
     * @param backbaseConfiguration
     *            configuration from which properties are loaded.
     */
    public ConfigurationPropertiesPlaceholderResolver(
            BackbaseConfiguration backbaseConfiguration) {
        // Properties are copied once here; later changes to the BackbaseConfiguration are not seen
        // by this configurer.
        super();
        // Placeholders in bean definitions resolve from the Backbase configuration properties.
        setProperties(backbaseConfiguration.getAsProperties());
    }

}
