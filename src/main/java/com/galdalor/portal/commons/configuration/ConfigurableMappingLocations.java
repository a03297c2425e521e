/*
 * Exposes a read-only list of file-system resources, such as Hibernate mapping files, whose paths
 * come from a Spring Environment property. Spring first sets the property key and the expected
 * count, then calls setApplicationContext. That method reads the list under the key, checks its
 * size and replaces the backing list. Until then, or when the key has no value, the list is empty.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Specialised List implementation to pick up resource locations from config properties. There is no default and the {@link
 * #setRequiredMappingsSize(int)} method sets the number of mapping files expected.
 *
 */
public class ConfigurableMappingLocations extends AbstractList<Resource> implements ApplicationContextAware {

    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(ConfigurableMappingLocations.class);

    /**
     * Replaced as a whole, and only after every path has been converted to a resource.
     */
    private ArrayList<Resource> locations = new ArrayList<Resource>();

    private String locationsKey;
    /**
     * Defaults to 0, so a property with any entries fails the size check unless this is set.
     */
    private int requiredMappingsSize;

    @Override
    public Resource get(int index) {
        return locations.get(index);
    }

    @Override
    public int size() {
        return locations.size();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        Environment environment = applicationContext.getEnvironment();
        @SuppressWarnings("unchecked")
        List<String> locationStrings = environment.getProperty(locationsKey, List.class);
        // Logs NO instead of a count when the key is absent, in which case the list is left
        // unchanged and no check is made.
        LOGGER.info("Found {} location strings under key '{}'", locationStrings == null ? "NO" : locationStrings.size(), locationsKey);
        if (locationStrings != null) {
            int nrLocations = locationStrings.size();
            // The count must match exactly. With three paths under the key and a required size of
            // two, this logs the error and throws IllegalArgumentException reporting "3, expected:
            // 2", which aborts bean initialisation.
            if (nrLocations != requiredMappingsSize) {
                LOGGER.error(LogEvents.ERROR.CONFIGURATION_WRONG_MAPPINGS_COUNT, requiredMappingsSize, nrLocations);
                throw new IllegalArgumentException(
                    "Wrong number of mapping files under key '" + locationsKey + "': " + nrLocations + ", expected: " + requiredMappingsSize);
            } else {
                ArrayList<Resource> newLocations = new ArrayList<Resource>();
                for (String nextPath : locationStrings) {
                    LOGGER.info("Adding hibernate mapping [{}]", nextPath);
                    // Paths are resolved against the file system, not the classpath.
                    newLocations.add(new FileSystemResource(nextPath));
                }
                locations = newLocations;
            }
        }
    }

    public String getLocationsKey() {
        return locationsKey;
    }

    /**
     * Must be set before setApplicationContext runs, because that is when the key is looked up.
     */
    public void setLocationsKey(String pLocationsKey) {
        LOGGER.info("Looking up mapping locations under config key '{}'", pLocationsKey);
        this.locationsKey = pLocationsKey;
    }

    public int getRequiredMappingsSize() {
        return requiredMappingsSize;
    }

    public void setRequiredMappingsSize(int pRequiredMappingsSize) {
        this.requiredMappingsSize = pRequiredMappingsSize;
    }

}
