/*
 * Builds the master configuration as a Spring factory bean by stacking three layers in a
 * CompositeConfiguration. The first is the JNDI environment under java:comp/env. The second is a
 * properties file whose location comes from a JNDI entry, or a classpath backbase.properties when
 * that entry is absent. The third is every defaults properties file on the classpath. The name of
 * the JNDI entry is read once, at construction, from an internal properties file. Because the
 * composite answers a key from the first layer that holds it, JNDI values override the file, and
 * the file overrides the defaults.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.commons.configuration.exceptions.InternalConfigurationException;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.JNDIConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Automatically load Backbase specific configuration
 *
 */
public class BackbaseConfigurationFactory implements FactoryBean<BackbaseConfiguration> {

    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(BackbaseConfigurationFactory.class);

    private static final String JNDI_PREFIX = "java:comp/env";
    private static final String CONFIGURATION_RELOAD_INTERVAL = "configuration.reload.interval";
    private static final String CONFIGURATION_JNDI_KEY = "configuration.jndi.name";

    /**
     * JNDI key whose value is the path of the main properties file. It is read from the internal
     * properties at construction and used on every getObject call.
     */
    private final String backbaseConfigJndi;

    /**
     * Reads the JNDI name of the Backbase configuration file from the internal configuration.
     */
    public BackbaseConfigurationFactory() {
        final Configuration configuration;
        try {
            // Without the bundled internal properties the bean cannot find its JNDI entry.
            // Construction therefore fails with InternalConfigurationException, which must be
            // unchecked since the constructor declares no exceptions.
            configuration = new PropertiesConfiguration("commons-internal-configuration.properties");
        } catch (ConfigurationException ce) {
            throw new InternalConfigurationException("The internal configuration could not be loaded", ce);
        }
        backbaseConfigJndi = configuration.getString(CONFIGURATION_JNDI_KEY);
    }

    @Override
    public BackbaseConfiguration getObject() throws BackbaseConfigurationException {
        Configuration configuration;
        try {
            JNDIConfiguration jndiConfiguration = getJndiConfiguration();
            CompositeConfiguration compositeConfiguration = new CompositeConfiguration();
            LOGGER.debug("Adding jndi configuration to composite configuration");
            // JNDI is added first, so its entries take precedence over every later layer.
            compositeConfiguration.addConfiguration(jndiConfiguration);

            // When no JNDI entry points at a file, backbase.properties is tried instead. A missing
            // fallback is only logged, which leaves JNDI and the defaults as the sole layers.
            if (jndiConfiguration.getString(backbaseConfigJndi) == null) {
                LOGGER.warn(LogEvents.WARN.NO_JNDI_DEFINED, backbaseConfigJndi);
                try {
                    PropertiesConfiguration classpathFallbackConfiguration = new PropertiesConfiguration("backbase.properties");
                    setReloadIntervalFromConfiguration(classpathFallbackConfiguration);
                    compositeConfiguration.addConfiguration(classpathFallbackConfiguration);
                    LOGGER.info("Fallback found, loading properties from: {}", classpathFallbackConfiguration.getURL());
                } catch (ConfigurationException ce) {
                    LOGGER.info("No Configuration file found in user home or classpath");
                }
            } else {
                LOGGER.info("Jndi entry {} found, looking for configuration properties file at: {}", backbaseConfigJndi,
                            jndiConfiguration.getString(backbaseConfigJndi));
                // Here the JNDI entry names the file. Unlike the fallback, a load failure is not
                // tolerated: it ends in BackbaseConfigurationException through the outer catch.
                PropertiesConfiguration jndiReferenceConfiguration =
                    new PropertiesConfiguration(jndiConfiguration.getString(backbaseConfigJndi));
                setReloadIntervalFromConfiguration(jndiReferenceConfiguration);
                compositeConfiguration.addConfiguration(jndiReferenceConfiguration);
            }
            // Defaults go last, so they answer only keys that no earlier layer defines.
            compositeConfiguration.addConfiguration(loadDefaults());
            configuration = compositeConfiguration;
        } catch (NamingException ne) {
            throw new BackbaseConfigurationException("Exception while loading Jndi Context", ne);
        } catch (ConfigurationException ce) {
            throw new BackbaseConfigurationException("Initialisation of the master configuration failed", ce);
        }

        // Because isSingleton returns true, Spring caches this result, so the layers are assembled
        // once per container.
        return new BackbaseConfiguration(configuration);
    }

    @Override
    public Class<?> getObjectType() {
        return BackbaseConfiguration.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Attaches a file-change reloading strategy only when the file itself sets
     * configuration.reload.interval. The value is the refresh delay in milliseconds, so 30000
     * means the file is checked for changes at most every 30 seconds as properties are read.
     * Without the key, the file is loaded once and never reloaded.
     */
    private void setReloadIntervalFromConfiguration(FileConfiguration configuration) {
        if (configuration.getString(CONFIGURATION_RELOAD_INTERVAL) != null) {
            FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
            strategy.setRefreshDelay(configuration.getLong(CONFIGURATION_RELOAD_INTERVAL));
            configuration.setReloadingStrategy(strategy);
            LOGGER.info("Reload interval set to: {}", configuration.getLong(CONFIGURATION_RELOAD_INTERVAL));
        }
    }

    private JNDIConfiguration getJndiConfiguration() throws NamingException {
        JNDIConfiguration jndiConfiguration = new JNDIConfiguration(JNDI_PREFIX);
        debugLogJndiDump(jndiConfiguration);
        return jndiConfiguration;
    }

    /**
     * Traverses classpath for *.properties files in folder com/galdalor/portal/defaults/ and loads them into the configuration.
     */
    private Configuration loadDefaults() throws BackbaseConfigurationException, ConfigurationException {
        // The classpath*: prefix collects matching files from every classpath root and jar, not
        // just the first. Each file becomes its own layer in resolver order, so when two defaults
        // files define a key, the earlier one wins. No matches yields an empty composite. I/O
        // errors while scanning become BackbaseConfigurationException, while a file that fails to
        // load propagates as ConfigurationException.
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        CompositeConfiguration compositeConfiguration = new CompositeConfiguration();
        try {
            Resource[] resources = resolver.getResources("classpath*:/com/galdalor/portal/defaults/*.properties");
            for (Resource resource : resources) {
                URL defaultsFile = resource.getURL();
                LOGGER.info("Reading defaults file: {}", defaultsFile);
                PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration(defaultsFile);
                compositeConfiguration.addConfiguration(propertiesConfiguration);
            }
        } catch (IOException e) {
            throw new BackbaseConfigurationException("Error while loading application default properties", e);
        }
        return compositeConfiguration;
    }

    /**
     * Listing keys walks the whole JNDI tree, so it runs only when debug logging is on.
     */
    private void debugLogJndiDump(Configuration aConfiguration) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Known jndi keys: ");
            Iterator<String> keys = aConfiguration.getKeys();
            while (keys.hasNext()) {
                LOGGER.debug(keys.next());
            }
        }
    }

}
