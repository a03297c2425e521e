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

/**
 * Foundation database configuration. This configuration is used to configure the environment
 * to use the correct database.
 * <p/>
 * Includes the following properties: database.foundation.hibernate.dialect.class
 * database.auditing.hibernate.dialect.class foundation.database auditing.database
 * backbase.foundation.mapping backbase.auditing.mapping
 *
 * Example:
 *
 * <pre>
 * {@code
 * <bean id="persistenceConfiguration" class="com.galdalor.portal.foundation.domain.configuration.DatabaseConfiguration">
 *     <constructor-arg ref="environment"/>
 *     <constructor-arg ref="backbaseConfiguration"/>
 * </bean>
 * }
 * </pre>
 */
public class DatabaseConfiguration implements InitializingBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(DatabaseConfiguration.class);
    private ConfigurableEnvironment environment;
    private static final String FOUNDATION_DIALECT_PROPERTY = "database.foundation.hibernate.dialect.class";
    private static final String AUDITING_DIALECT_PROPERTY = "database.auditing.hibernate.dialect.class";
    private static final String FOUNDATION_DATABASE_PROPERTY = "foundation.database";
    private static final String AUDITING_DATABASE_PROPERTY = "auditing.database";
    private static final String FOUNDATION_MAPPING_PROPERTY = "backbase.foundation.mapping";
    private static final String AUDITING_MAPPING_PROPERTY = "backbase.auditing.mapping";
    private final DatabaseTypeMapper databaseTypeMapper;

    @Autowired
    @Qualifier(value = "backbaseConfiguration")
    BackbaseConfiguration backbaseConfiguration;

    /**
     * Creates a DatabaseConfiguration instance; the environment is not set by this constructor.
     */
    public DatabaseConfiguration() {
        databaseTypeMapper = new DatabaseTypeMapper();
    }

    /**
     * The constructor used to configure the database.
     *
     * @param environment - the {@link org.springframework.core.env.ConfigurableEnvironment} in
     * which the profiles are added and properties are set.
     * @param aBackbaseConfiguration - the foundation
     * {@link com.galdalor.portal.commons.configuration.BackbaseConfiguration}
     */
    public DatabaseConfiguration(ConfigurableEnvironment environment, BackbaseConfiguration aBackbaseConfiguration) {
        this.environment = environment;
        this.backbaseConfiguration = aBackbaseConfiguration;
        databaseTypeMapper = new DatabaseTypeMapper();
    }

    @Override
    public void afterPropertiesSet() throws BackbaseConfigurationException {

        // determine if the default property is used or if the property is overruled
        String database = databaseTypeMapper.determineDatabaseType(backbaseConfiguration, FOUNDATION_DATABASE_PROPERTY,
                FOUNDATION_DIALECT_PROPERTY);

        // Written into the environment's system properties so that placeholders like
        // ${foundation.database} resolve to the database type chosen above.
        environment.getSystemProperties().put(FOUNDATION_DATABASE_PROPERTY, database);

        // The dialect class is copied only when configured, so a dialect set elsewhere is not
        // overwritten with null.
        if (backbaseConfiguration.getString(FOUNDATION_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(FOUNDATION_DIALECT_PROPERTY,
                    backbaseConfiguration.getString(FOUNDATION_DIALECT_PROPERTY));
        }

        try {
            // Loads the database-specific properties file, e.g. "classpath:mysql.properties" when
            // the type is mysql.
            ResourcePropertySource resourcePropertySource = new ResourcePropertySource("classpath:" + database
                    + ".properties");

            // addFirst gives these properties the highest precedence, so they override every other
            // property source.
            environment.getPropertySources().addFirst(resourcePropertySource);
        } catch (IOException ioe) {
            // A missing file is only logged; startup continues without database-specific
            // properties.
            LOGGER.warn(LogEvents.WARN.PROPERTY_COULD_NOT_LOADED, database);
        }

        // determine if the default property is used or if the property is overruled
        String auditDb = databaseTypeMapper.determineDatabaseType(backbaseConfiguration, AUDITING_DATABASE_PROPERTY,
                AUDITING_DIALECT_PROPERTY);
        environment.getSystemProperties().put(AUDITING_DATABASE_PROPERTY, auditDb);

        if (backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(AUDITING_DIALECT_PROPERTY,
                    backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY));
        }

        // The default profiles are built from the database types, e.g. foundation "h2" and
        // auditing "oracle" give "ps-h2" and "psAudit-oracle".
        String psProfile = "ps-" + database;
        String auditProfile = "psAudit-" + auditDb;

        // An externalized foundation mapping replaces the database profile with "ps-externalized",
        // and the mapping value is put in the system properties for that profile to read.
        if (backbaseConfiguration.getProperty(FOUNDATION_MAPPING_PROPERTY) != null) {
            psProfile = "ps-externalized";
            environment.getSystemProperties().put(FOUNDATION_MAPPING_PROPERTY,
                    backbaseConfiguration.getProperty(FOUNDATION_MAPPING_PROPERTY));
        }

        // Same rule for auditing: a configured mapping switches to "psAudit-externalized".
        if (backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY) != null) {
            auditProfile = "psAudit-externalized";
            environment.getSystemProperties().put(AUDITING_MAPPING_PROPERTY,
                    backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY));
        }

        // Profiles are activated only after every system property is set, so beans in these
        // profiles see the final values.
        environment.addActiveProfile(psProfile);
        environment.addActiveProfile(auditProfile);

        // Runs last, so optional profiles are added after the foundation and auditing profiles.
        setOptionalConfiguration();
    }

    /**
     * Applies the optional {@link com.galdalor.portal.commons.configuration.BackbaseConfiguration}
     * properties that are not used by the {@link DatabaseConfiguration} itself: database profiles,
     * externalized mappings, dialect classes and extra profiles.
     */
    private void setOptionalConfiguration() {
        // "optional" properties are other properties that might need to be
        // set on every node, and are not needed by the DatabaseConfiguration itself

        BackbaseConfiguration optionalConfig = backbaseConfiguration.subset("optional");
        @SuppressWarnings("unchecked")
        Iterator<String> subConfig = optionalConfig.getKeys();

        while (subConfig.hasNext()) {
            String key = subConfig.next();
            // Assumes every optional value is a String; any other type throws ClassCastException
            // here, outside the per-key try block.
            String value = (String) optionalConfig.getProperty(key);

            // A failure is logged per key, so one bad entry does not stop the remaining keys.
            try {
                // "cms.database" with value "mysql" activates profile "cms-mysql".
                if (key.endsWith(".database")) {
                    String dbProfile = key.substring(0, key.indexOf(".database")) + "-" + value;
                    environment.addActiveProfile(dbProfile);
                }

                // The module is the text before ".mapping", so "cms.mapping" gives profile
                // "cms-externalized".
                if (key.endsWith(".mapping")) {
                    String module = key.substring(0, key.indexOf(".mapping"));
                    environment.addActiveProfile(module + "-externalized");
                    environment.getSystemProperties().put(key, value);
                }

                // A key can match several suffix checks only if the suffixes overlap; the checks
                // are independent, not else-if.
                if (key.endsWith(".hibernate.dialect.class")) {
                    environment.getSystemProperties().put(key, value);
                }

                // The value itself is the profile name, e.g. "extra.profile=myProfile" activates
                // "myProfile".
                if (key.endsWith(".profile")) {
                    environment.addActiveProfile(value);
                }
            } catch (Exception e) {
                LOGGER.error(LogEvents.ERROR.COULD_NOT_SET_CONFIGURATION, key, e.getMessage());
            }
        }
    }
}
