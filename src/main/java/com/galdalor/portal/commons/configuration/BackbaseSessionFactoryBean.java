package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

/**
 * <p>
 * This SessionFactoryBean extends Spring's classic {@link LocalSessionFactoryBean} and overrides the following property values:
 * <ul>
 * <li>the {@code hibernate.dialect} property with the dialect found in Spring {@link Environment}</li>
 * <li>all hibernate properties that have a value in the backbase configuration under the configured prefix</li>
 * </ul>
 * </p>
 */
public class BackbaseSessionFactoryBean extends LocalSessionFactoryBean implements ApplicationContextAware {

    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(BackbaseSessionFactoryBean.class);

    private String dialectKey;

    private ApplicationContext applicationContext;

    private BackbaseConfiguration backbaseConfiguration;

    private String backbaseConfigurationPrefix;

    @Override
    public void afterPropertiesSet() throws IOException {
        overrideHibernateProperties();

        determineHibernateDialect();

        try {
            super.afterPropertiesSet();
        } catch (IOException e) {
            // Logs and rethrows so the context still fails to start.
            LOGGER.error(LogEvents.ERROR.ERROR_LOADING_HIBERNATE_CONFIGURATION, e.getMessage());
            throw e;
        }
    }

    /**
     * Looks up the value of the configured key in Spring's {@link Environment}
     * and sets is as the {@code hibernate.dialect} value.
     */
    protected final void determineHibernateDialect() {
        LOGGER.info("Start postProcess Hibernate configuration");

        // A null key leaves the dialect unchanged; the Environment is consulted only when a key is
        // set.
        if (dialectKey == null) {
            LOGGER.info("No dialect key name specified, dialect not overridden");
            return;
        }

        LOGGER.info("Looking for dialect key [{}]", dialectKey);
        Environment environment = applicationContext.getEnvironment();
        String dialect = environment.getProperty(dialectKey);
        if (dialect != null) {
            LOGGER.info("Setting database dialect to [{}]", dialect);
            getHibernateProperties().setProperty("hibernate.dialect", dialect);
        } else {
            LOGGER.info("No value found for dialect key [{}], dialect not overridden", dialectKey);
        }
    }

    /**
     * Name of the dialect key in Spring's {@link Environment} to
     * use when reconfiguring Hibernate.
     *
     * @param dialectKey dialect key
     */
    public void setDialectKey(String dialectKey) {
        this.dialectKey = dialectKey;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setBackbaseConfiguration(BackbaseConfiguration pBackbaseConfiguration) {
        this.backbaseConfiguration = pBackbaseConfiguration;
    }

    /**
     * Prefix under which hibernate properties are looked up in the {@link BackbaseConfiguration}: a hibernate property
     * {@code name} is overridden by the value of {@code prefix.name} when that key is present.
     */
    public void setBackbaseConfigurationPrefix(String backbaseConfigurationPrefix) {
        this.backbaseConfigurationPrefix = backbaseConfigurationPrefix;
    }

    /**
     * Goes over all hibernate properties and tries to obtain a replacement value from backbase configuration for it, using
     * configured backbaseConfigurationPrefix.
     */
    private void overrideHibernateProperties() throws BeanInitializationException {
        if (backbaseConfiguration == null) {
            throw new BeanInitializationException("BackbaseConfiguration is not set for SessionFactoryBean. This bean is not autowired, you need to specify it in your SessionFactory bean definition.");
        }

        if (backbaseConfigurationPrefix == null) {
            throw new BeanInitializationException(
                "backbaseConfigurationPrefix is not set for SessionFactoryBean. This value is not autowired, you need to specify it in your SessionFactory bean definition. See explanations on javadoc of setter method for more details.");
        }

        final Properties hibernateProperties = getHibernateProperties();
        // Only properties already set on the bean can be overridden; keys present only in the
        // Backbase configuration are never added. With prefix "portal", hibernate.show_sql is read
        // from "portal.hibernate.show_sql".
        for (Map.Entry<Object, Object> propertyEntry : hibernateProperties.entrySet()) {
            final Object key = propertyEntry.getKey();
            final String externalKey = backbaseConfigurationPrefix + "." + key;

            if (backbaseConfiguration.containsKey(externalKey)) {
                final String bbConfigValue = backbaseConfiguration.getString(externalKey);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(
                        "Hibernate property '{}' was configured as '{}' but is overridden in Backbase configuration as '{}'. Overridden value is going to be used for {} project.",
                        new Object[]{key, propertyEntry.getValue(), bbConfigValue, backbaseConfigurationPrefix});
                }

                // override the configured hibernate property value
                propertyEntry.setValue(bbConfigValue);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Hibernate property '{}' is configured as '{}' and is NOT overridden in Backbase configuration for {} project.",
                             new Object[]{key, propertyEntry.getValue(), backbaseConfigurationPrefix});
            }
        }
    }

}
