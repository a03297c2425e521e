/*
 * Turns the backbase configuration into Spring environment state when the bean is initialised: it
 * resolves a database type for the foundation store and one for the auditing store, and publishes
 * each type, plus any configured dialect class, as a system property. It puts a classpath
 * properties file named after the foundation database type at the front of the property sources
 * and activates one foundation and one auditing profile. These are either database specific or
 * "externalized" when a mapping is configured. After that, setOptionalConfiguration adds further
 * profiles and properties from the "optional" subset, so the core profiles are always added first.
 */
package com.galdalor.portal.foundation.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.DatabaseTypeMapper;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.domain.logging.LogEvents;

import java.io.IOException;
import java.util.Iterator;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

public class DatabaseConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(DatabaseConfiguration.class);

    /**
     * Assigned only by the two-argument constructor, and then written to throughout
     * afterPropertiesSet.
     */
    private ConfigurableEnvironment environment;

    /**
     * These keys are used both to look values up in the backbase configuration and as the
     * system-property names the values are copied to.
     */
    private static final String FOUNDATION_DIALECT_PROPERTY = "database.foundation.hibernate.dialect.class";

    private static final String AUDITING_DIALECT_PROPERTY = "database.auditing.hibernate.dialect.class";

    private static final String FOUNDATION_DATABASE_PROPERTY = "foundation.database";

    private static final String AUDITING_DATABASE_PROPERTY = "auditing.database";

    private static final String FOUNDATION_MAPPING_PROPERTY = "backbase.foundation.mapping";

    private static final String AUDITING_MAPPING_PROPERTY = "backbase.auditing.mapping";

    private final DatabaseTypeMapper databaseTypeMapper;

    @Autowired
    @Qualifier("backbaseConfiguration")
    BackbaseConfiguration backbaseConfiguration;

    /**
     * Leaves environment unset; backbaseConfiguration comes from field injection.
     */
    public DatabaseConfiguration() {
        databaseTypeMapper = new DatabaseTypeMapper();
    }

    public DatabaseConfiguration(ConfigurableEnvironment environment, BackbaseConfiguration aBackbaseConfiguration) {
        this.environment = environment;
        this.backbaseConfiguration = aBackbaseConfiguration;
        databaseTypeMapper = new DatabaseTypeMapper();
    }

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {
        // The mapper gets both the database key and the dialect key; the type it returns names the
        // properties file loaded below and the "ps-" profile.
        String database = databaseTypeMapper.determineDatabaseType(backbaseConfiguration,
                FOUNDATION_DATABASE_PROPERTY, FOUNDATION_DIALECT_PROPERTY);
        environment.getSystemProperties().put(FOUNDATION_DATABASE_PROPERTY, database);
        // A dialect is copied only when configured, so an absent value leaves any existing system
        // property of that name as it is.
        if (backbaseConfiguration.getString(FOUNDATION_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(FOUNDATION_DIALECT_PROPERTY,
                    backbaseConfiguration.getString(FOUNDATION_DIALECT_PROPERTY));
        }
        try {
            // A database type of "mysql", for example, loads "classpath:mysql.properties";
            // addFirst gives this file precedence over all property sources already registered.
            ResourcePropertySource resourcePropertySource = new ResourcePropertySource("classpath:" + database
                    + ".properties");
            environment.getPropertySources().addFirst(resourcePropertySource);
        } catch (IOException ioe) {
            LOGGER.warn(LogEvents.WARN.PROPERTY_COULD_NOT_LOADED, database);
        }

        // The auditing type is resolved independently and may differ from the foundation one; no
        // properties file is loaded for it.
        String auditDb = databaseTypeMapper.determineDatabaseType(backbaseConfiguration, AUDITING_DATABASE_PROPERTY,
                AUDITING_DIALECT_PROPERTY);
        environment.getSystemProperties().put(AUDITING_DATABASE_PROPERTY, auditDb);
        if (backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(AUDITING_DIALECT_PROPERTY,
                    backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY));
        }

        //Activate database specific profiles
        String psProfile = "ps-" + database;
        // For types "oracle" and "mysql" the defaults are "ps-oracle" and "psAudit-mysql".
        String auditProfile = "psAudit-" + auditDb;
        // A configured mapping replaces the database-specific profile with "ps-externalized" and
        // publishes the mapping value under the same key.
        if (backbaseConfiguration.getProperty(FOUNDATION_MAPPING_PROPERTY) != null) {
            psProfile = "ps-externalized";
            environment.getSystemProperties().put(FOUNDATION_MAPPING_PROPERTY,
                    backbaseConfiguration.getProperty(FOUNDATION_MAPPING_PROPERTY));
        }
        if(backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY) != null) {
            auditProfile = "psAudit-externalized";
            environment.getSystemProperties().put(AUDITING_MAPPING_PROPERTY,
                    backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY));
        }

        // Both profiles are added to the ones already active; neither replaces the other.
        environment.addActiveProfile(psProfile);
        environment.addActiveProfile(auditProfile);

        setOptionalConfiguration();
    }

    /**
     * Each key in the "optional" subset can end with at most one of the four suffixes checked
     * below; keys with none of these suffixes are ignored.
     */
    private void setOptionalConfiguration() {
        BackbaseConfiguration optionalConfig = backbaseConfiguration.subset("optional");
        Iterator<String> subConfig = optionalConfig.getKeys();
        while (subConfig.hasNext()) {
            String key = subConfig.next();
            String value = (String) optionalConfig.getProperty(key);
            // A failure on one key is logged with its key and message, and the loop moves on to
            // the next key.
            try {
                if (key.endsWith(".database")) {
                    // The module is the text before ".database", so "content.database" with value
                    // "mysql" activates profile "content-mysql".
                    String dbProfile = key.substring(0, key.indexOf(".database")) + "-" + value;
                    environment.addActiveProfile(dbProfile);
                }
                if (key.endsWith(".mapping")) {
                    // The module is the text before ".mapping", so
                    // "targeting.mapping" yields "targeting" and profile
                    // "targeting-externalized".
                    String module = key.substring(0, key.indexOf(".mapping"));
                    environment.addActiveProfile(module + "-externalized");
                    environment.getSystemProperties().put(key, value);
                }
                // The dialect value is only published as a system property; no profile is
                // activated for it.
                if (key.endsWith(".hibernate.dialect.class")) {
                    environment.getSystemProperties().put(key, value);
                }
                // For ".profile" keys the value itself is the profile name.
                if (key.endsWith(".profile")) {
                    environment.addActiveProfile(value);
                }
            } catch (Exception e) {
                LOGGER.error(LogEvents.ERROR.COULD_NOT_SET_CONFIGURATION, key, e.getMessage());
            }
        }
    }
}
