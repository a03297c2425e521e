package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.springframework.core.env.PropertySource;

/**
 *  Creates a spring property source from a {@link CompositeConfiguration}.
 *
 * This is the preferred way to source configuration into the Spring {@link org.springframework.core.env.Environment}.
 *
 */
public class ConfigurationPropertySource extends PropertySource<CompositeConfiguration> implements BackbaseInitialisingConfiguration {

    /**
     * Creates a {@link ConfigurationPropertySource} from the provided {@link CompositeConfiguration}
     *
     * New properties can be added to an existing Backbase Configuration in order to make them available to Spring
     *
     * @param name the name of the property source to register
     * @param configuration the configuration to initialise the property source from
     */
    public ConfigurationPropertySource(String name,CompositeConfiguration configuration)
    {
        this(name);
        getSource().addConfiguration(configuration);
    }

    /**
     * Creates a {@link ConfigurationPropertySource} from the master configuration, e.g. the one made by
     * {@link BackbaseConfigurationFactory}.
     *
     * @param name the name of the property source to register
     * @param configuration the configuration to initialise the property source from
     */
    public ConfigurationPropertySource(String name, BackbaseConfiguration configuration)
    {
        this(name);
        getSource().addConfiguration(configuration.configuration);
    }

    /**
     * Creates a new blank configuration
     *
     * Configuration is initialised at a later point via {@link #init(org.apache.commons.configuration.Configuration)}.
     *
     * @param name the name of the property source to register
     */
    public ConfigurationPropertySource(String name)
    {
        super(name, new CompositeConfiguration());
    }

    /**
     * Initialise the Backbase Configuration that will be exposed in Spring's {@link org.springframework.core.env.Environment}
     *
     * @param configuration the configuration to initialise the property source from
     */
    @Override
    public void init(Configuration configuration) throws BackbaseConfigurationException {
        getSource().addConfiguration(configuration);
    }

    /**
     * Retrieves a property from the underlying configuration.
     */
    @Override
    public Object getProperty(String name) {
        return getSource().getProperty(name);
    }
}
