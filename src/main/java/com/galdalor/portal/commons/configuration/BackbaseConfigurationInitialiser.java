/*
 * Deprecated eager form of configuration loading. The constructor resolves a properties file from
 * the JNDI entry backbase.config, or falls back to a classpath backbase.properties, and keeps it
 * in a CompositeConfiguration. Unlike the factory, it layers in neither the JNDI values themselves
 * nor the classpath defaults; JNDI serves only to locate the file. After Spring has injected the
 * application context and called afterPropertiesSet, every BackbaseInitialisingConfiguration bean
 * in the context receives this same configuration through init. ConfigurationPropertySource is one
 * such bean.
 */
package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.JNDIConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Automatically load Backbase specific configuration
 *
 * @deprecated replaced by {@link BackbaseConfigurationFactory}
 */
@Component
@Deprecated
public class BackbaseConfigurationInitialiser implements ApplicationContextAware, InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(BackbaseConfigurationInitialiser.class);

    private static final String BACKBASE_CONFIG_PREFIX = "java:comp/env";
    private static final String BACKBASE_CONFIG = "backbase.config";
    private static final String CONFIGURATION_RELOAD_INTERVAL = "configuration.reload.interval";

    /**
     * Built once in the constructor and handed unchanged to each initialising bean. It is empty
     * when neither the JNDI entry nor the fallback file exists.
     */
    private final Configuration configuration;

    /**
     * Spring sets this before afterPropertiesSet, which depends on it.
     */
    private ApplicationContext applicationContext;

    /**
     * Load Backbase configuration from jndi, or from file if jndi is not set-up.
     */
    public BackbaseConfigurationInitialiser() throws BackbaseConfigurationException {
        try {
            JNDIConfiguration jndiConfiguration = new JNDIConfiguration(BACKBASE_CONFIG_PREFIX);
            debugLogJndiDump(jndiConfiguration);
            CompositeConfiguration compositeConfiguration = new CompositeConfiguration();

            // A missing backbase.config entry is only a warning. The fallback file is optional,
            // and its absence is just logged.
            if (jndiConfiguration.getString(BACKBASE_CONFIG) == null) {
                LOGGER.warn(LogEvents.WARN.NO_JNDI_DEFINED_INITIALISER, BACKBASE_CONFIG);
                try {
                    final PropertiesConfiguration classpathFallbackConfiguration = new PropertiesConfiguration("backbase.properties");
                    getAndSetReloadInterval(classpathFallbackConfiguration);
                    compositeConfiguration.addConfiguration(classpathFallbackConfiguration);
                    LOGGER.info("Fallback found, loading properties from: {}", classpathFallbackConfiguration.getURL());
                } catch (ConfigurationException ce) {
                    LOGGER.info("No Configuration file found in user home or classpath");
                }
            } else {
                LOGGER.info("Jndi entry {} found, looking for configuration properties file at: {}", BACKBASE_CONFIG,
                            jndiConfiguration.getString(BACKBASE_CONFIG));
                // An entry that points at a missing or unreadable file is fatal and surfaces as
                // BackbaseConfigurationException.
                final PropertiesConfiguration jndiReferenceConfiguration =
                    new PropertiesConfiguration(jndiConfiguration.getString(BACKBASE_CONFIG));
                getAndSetReloadInterval(jndiReferenceConfiguration);
                compositeConfiguration.addConfiguration(jndiReferenceConfiguration);
            }
            configuration = compositeConfiguration;
        } catch (NamingException ne) {
            throw new BackbaseConfigurationException("Exception while loading Jndi Context", ne);
        } catch (ConfigurationException ce) {
            throw new BackbaseConfigurationException("Initialisation of the master configuration failed", ce);
        }
    }

    /**
     * Same rule as in the factory: a reload interval in the file, in milliseconds, enables
     * change-driven reloading of that file. Without it, the file is read only once.
     */
    private void getAndSetReloadInterval(FileConfiguration aConfiguration) {
        if (aConfiguration.getString(CONFIGURATION_RELOAD_INTERVAL) != null) {
            FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
            strategy.setRefreshDelay(aConfiguration.getLong(CONFIGURATION_RELOAD_INTERVAL));
            aConfiguration.setReloadingStrategy(strategy);
            LOGGER.info("Reload interval set to: {}", aConfiguration.getLong(CONFIGURATION_RELOAD_INTERVAL));
        }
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

    /**
     * Varargs convenience that delegates to the Iterable overload.
     */
    public void init(BackbaseInitialisingConfiguration... backbaseInitialisingConfigurations) throws BackbaseConfigurationException {
        init(Arrays.asList(backbaseInitialisingConfigurations));
    }

    /**
     * Initialisers run in iteration order. The first one that throws stops the loop, so later ones
     * are never initialised.
     */
    public void init(Iterable<BackbaseInitialisingConfiguration> backbaseInitialisingConfigurations) throws BackbaseConfigurationException {
        for (BackbaseInitialisingConfiguration backbaseInitialisingConfiguration : backbaseInitialisingConfigurations) {
            backbaseInitialisingConfiguration.init(configuration);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Spring calls setApplicationContext before this method, so the context is available here. The
     * initialisers are found by type, whether or not anything wires them to this bean.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        //Search in the springcontext for any classes implementing the BackbaseInitialisingConfiguration interface
        Map<String, BackbaseInitialisingConfiguration> configurations =
            applicationContext.getBeansOfType(BackbaseInitialisingConfiguration.class);
        init(configurations.values());
    }
}
