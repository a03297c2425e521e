/*
 * Adds a layered set of default properties from classpath YAML files at the lowest precedence of
 * the environment. It always tries /configuration/service.yml, then an envrole file and a dbtype
 * file named by BACKBASE_ENVROLE and BACKBASE_DBTYPE when those are set. Each file goes in front
 * of those before it inside one composite source, so dbtype values beat envrole values, which beat
 * service.yml, and any other source beats them all.
 */
package com.galdalor.portal.commons.configuration;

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

public class PortalEnvironmentPostProcessor implements EnvironmentPostProcessor {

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
        // Default properties
        load(compositePropertySource, new ClassPathResource(defaultPropertiesLocation),
            String.format("Default config: [classpath:%s]", defaultPropertiesLocation));

        // Added before the role and database lookups, so service.yml itself can set
        // BACKBASE_ENVROLE and the envrole file, loaded next, can set BACKBASE_DBTYPE; later loads
        // still reach the environment because the composite is shared by reference.
        environment.getPropertySources().addLast(compositePropertySource);

        String envRole = environment.getProperty("BACKBASE_ENVROLE");
        if (!StringUtils.isEmpty(envRole)) {
            String location = DEFAULT_CONFIG_PROPERTIES_LOCATION_ENVROLE + envRole + ".yml";
            load(compositePropertySource,
                new ClassPathResource(location),
                String.format("Default config [%s] envrole: [classpath:%s]", envRole, location));
        }

        String dbType = environment.getProperty("BACKBASE_DBTYPE");
        if (!StringUtils.isEmpty(dbType)) {
            // E.g. a value of x reads classpath /configuration/dbtype/x.yml.
            String location = DEFAULT_CONFIG_PROPERTIES_LOCATION_DBTYPE + dbType + ".yml";
            load(compositePropertySource, new ClassPathResource(location),
                String.format("Default config [%s] database: [classpath:%s]", dbType, location));
        }
    }

    private void load(CompositePropertySource compositePropertySource, Resource resource, String name) {
        // An IOException, such as one from a file that cannot be read, is swallowed and that layer
        // is skipped.
        try {
            List<PropertySource<?>> propertySourceList = yamlPropertySourceLoader.load(name, resource);
            if (propertySourceList != null) {
                // Each document is put first, so in a multi-document file later documents win over
                // earlier ones.
                propertySourceList.forEach(compositePropertySource::addFirstPropertySource);
            }
        } catch (IOException exception) {
            // no-op
        }
    }
}
