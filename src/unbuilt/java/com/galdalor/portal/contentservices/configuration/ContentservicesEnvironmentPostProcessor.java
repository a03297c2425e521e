/*
 * Adds default properties to the Spring environment from YAML files on the classpath. It loads
 * configuration/service.yml, then, when the BACKBASE_ENVROLE or BACKBASE_DBTYPE properties are
 * set, configuration/envrole/<role>.yml and configuration/dbtype/<type>.yml, all into one
 * composite source appended last, so every other property source takes precedence. Within the
 * composite each file is added first, so later files override earlier ones: dbtype beats envrole,
 * which beats service.yml.
 */
package com.galdalor.portal.contentservices.configuration;

import java.io.IOException;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * Defaults environment post processor.
 */
public class ContentservicesEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final String DEFAULT_CONFIG_PROPERTIES_LOCATION = "/configuration/";
    private static final String DEFAULT_CONFIG_PROPERTIES_LOCATION_DBTYPE =
        DEFAULT_CONFIG_PROPERTIES_LOCATION + "dbtype/";
    private static final String DEFAULT_CONFIG_PROPERTIES_LOCATION_ENVROLE =
        DEFAULT_CONFIG_PROPERTIES_LOCATION + "envrole/";
    private final YamlPropertySourceLoader yamlPropertySourceLoader = new YamlPropertySourceLoader();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        CompositePropertySource compositePropertySource = new CompositePropertySource("defaultConfiguration");
        String defaultPropertiesLocation = DEFAULT_CONFIG_PROPERTIES_LOCATION + "service.yml";
        load(compositePropertySource, new ClassPathResource(defaultPropertiesLocation),
            String.format("Default config: [classpath:%s]", defaultPropertiesLocation));
        // Attached before the optional files load; adding to the composite afterwards still takes
        // effect because the environment holds this same object.
        environment.getPropertySources().addLast(compositePropertySource);

        // Read through the environment, so any source defining that name counts; e.g. "dev" loads
        // /configuration/envrole/dev.yml from the classpath.
        String envRole = environment.getProperty("BACKBASE_ENVROLE");
        if (!StringUtils.isEmpty(envRole)) {
            String location = DEFAULT_CONFIG_PROPERTIES_LOCATION_ENVROLE + envRole + ".yml";
            load(compositePropertySource,
                new ClassPathResource(location), String.format("Default config [%s] envrole: [classpath:%s]", envRole,
                    location));
        }

        String dbType = environment.getProperty("BACKBASE_DBTYPE");
        // An empty or unset value skips the database-specific file.
        if (!StringUtils.isEmpty(dbType)) {
            String location = DEFAULT_CONFIG_PROPERTIES_LOCATION_DBTYPE + dbType + ".yml";
            load(compositePropertySource,
                new ClassPathResource(location),
                String.format("Default config [%s] database: [classpath:%s]", dbType, location));
        }
    }

    /**
     * An IOException from reading the resource is swallowed, so that file contributes nothing and
     * startup continues.
     */
    private void load(CompositePropertySource compositePropertySource, Resource resource, String name) {
        try {
            List<PropertySource<?>> sources = yamlPropertySourceLoader.load(name, resource);
            if (sources != null) {
                // addFirstPropertySource places each new source ahead of those already in the
                // composite, giving files loaded later higher precedence inside it.
                sources.forEach(compositePropertySource::addFirstPropertySource);
            }
        } catch (IOException ignored) {
            // NOP
        }
    }

}
