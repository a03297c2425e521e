/*
 * Turns database settings from the configuration into active Spring profiles and system
 * properties. initialize first resolves the orchestrator database type through the mapper and
 * copies its dialect class into the environment's system properties. It then activates either a
 * dialect-named "orchestrator-" profile or, when a mapping property is configured, the
 * "orchestrator-externalized" profile, and publishes that mapping. The same sequence runs for
 * auditing, with a "psAudit-" profile prefix and the resolved audit type also stored as a system
 * property. The class holds no state and cannot be instantiated; only the static methods are used.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.DatabaseTypeMapper;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.orchestrator.domain.logging.LogEvents;

import org.springframework.core.env.ConfigurableEnvironment;

/**
 * This class initialize the database profiles based on configuration.
 *
 */
public final class OrchestratorDatabaseProfileManager {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(OrchestratorDatabaseProfileManager.class);

    /*
     * configuration values
     */
    private static final String ORCHESTRATOR_PROPERTY_PREFIX = "orchestrator";
    /**
     * Resolves to "orchestrator.database", the key whose raw value appears in the error log when
     * the type is not recognised.
     */
    private static final String DATABASE_PROPERTY = ORCHESTRATOR_PROPERTY_PREFIX + ".database";
    /**
     * Yields profile names such as "orchestrator-externalized" or "orchestrator-" followed by a
     * DatabaseDialect constant name.
     */
    private static final String PROFILE_PREFIX = ORCHESTRATOR_PROPERTY_PREFIX + "-";
    /**
     * Resolves to "database.orchestrator.hibernate.dialect.class"; the same key is used both to
     * read the configuration and to write the Spring system property.
     */
    private static final String DIALECT_PROPERTY = "database." + ORCHESTRATOR_PROPERTY_PREFIX + ".hibernate.dialect.class";
    /**
     * Resolves to "backbase.orchestrator.mapping"; when present, it switches the orchestrator to
     * the externalized profile.
     */
    private static final String ORCHESTRATOR_MAPPING_PROPERTY = "backbase." + ORCHESTRATOR_PROPERTY_PREFIX + ".mapping";

    /**
     * The auditing keys are literals and do not use the orchestrator prefix.
     */
    private static final String AUDITING_DIALECT_PROPERTY = "database.auditing.hibernate.dialect.class";
    private static final String AUDITING_DATABASE_PROPERTY = "auditing.database";
    private static final String AUDITING_MAPPING_PROPERTY = "backbase.auditing.mapping";

    /**
     * Private constructor to avoid instantiation.
     */
    private OrchestratorDatabaseProfileManager() {
    }

    /**
     * Initializes the orchestrator database and auditing profiles based on the configuration.
     *
     * @param databaseTypeMapper mapper that determines the database type.
     * @param environment        environment to activate the profiles in.
     * @param configuration      configuration to use.
     * @throws BackbaseConfigurationException when database configuration is incorrect.
     */
    public static void initialize(final DatabaseTypeMapper databaseTypeMapper, final ConfigurableEnvironment environment,
                                  final BackbaseConfiguration configuration) throws BackbaseConfigurationException {
        // determine the database type for the orchestrator
        String database = databaseTypeMapper.determineDatabaseType(configuration, DATABASE_PROPERTY, DIALECT_PROPERTY);

        // propagate database dialect to spring
        if (configuration.getString(DIALECT_PROPERTY) != null) {
            // The dialect is copied only when it is configured, so an unset dialect leaves any
            // existing system property untouched.
            environment.getSystemProperties().put(DIALECT_PROPERTY, configuration.getString(DIALECT_PROPERTY));
        }

        // activate the profile for the corresponding database
        if (configuration.getProperty(ORCHESTRATOR_MAPPING_PROPERTY) == null) {
            // profileNameFor throws BackbaseConfigurationException when the resolved type is not a
            // DatabaseDialect constant. The raw property value is passed only so the error log can
            // show it.
            environment.addActiveProfile(profileNameFor(database, configuration.getString(DATABASE_PROPERTY)));
        } else {
            // A configured mapping takes precedence: no dialect-specific profile is added, and the
            // resolved database type is not validated against DatabaseDialect on this path.
            environment.addActiveProfile(PROFILE_PREFIX + "externalized");
            environment.getSystemProperties()
                    .put(ORCHESTRATOR_MAPPING_PROPERTY, configuration.getProperty(ORCHESTRATOR_MAPPING_PROPERTY));
        }

        // determine the database type and activate appropriate profile for auditing
        String auditDb = databaseTypeMapper
                .determineDatabaseType(configuration, AUDITING_DATABASE_PROPERTY, AUDITING_DIALECT_PROPERTY);
        // Unlike the orchestrator type, the audit type is exposed as a system property and is
        // never checked against DatabaseDialect. Any string the mapper returns becomes part of the
        // profile name.
        environment.getSystemProperties().put(AUDITING_DATABASE_PROPERTY, auditDb);
        // propagate database dialect to spring
        if (configuration.getString(AUDITING_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(AUDITING_DIALECT_PROPERTY, configuration.getString(AUDITING_DIALECT_PROPERTY));
        }

        // The default profile is the prefix plus the resolved type, for example "psAudit-"
        // followed by whatever determineDatabaseType returned.
        String auditProfile = "psAudit-" + auditDb;
        if (configuration.getProperty(AUDITING_MAPPING_PROPERTY) != null) {
            auditProfile = "psAudit-externalized";
            environment.getSystemProperties()
                    .put(AUDITING_MAPPING_PROPERTY, configuration.getProperty(AUDITING_MAPPING_PROPERTY));
        }
        // Exactly one audit profile is added per call, either the type-based one or
        // "psAudit-externalized".
        environment.addActiveProfile(auditProfile);
    }

    /**
     * Maps a database type string to a profile name. The string must match a DatabaseDialect
     * constant exactly, case included, because Enum.valueOf throws IllegalArgumentException for
     * anything else.
     */
    private static String profileNameFor(final String databaseType, final String propertyName) throws
            BackbaseConfigurationException {
        try {
            DatabaseDialect databaseDialect = DatabaseDialect.valueOf(databaseType);
            LOGGER.info("Orchestrator database configured for: {}", databaseDialect.name());
            return PROFILE_PREFIX + databaseDialect.name();
        } catch (IllegalArgumentException iae) {
            // Logs the failure and then rethrows it as a checked configuration exception, keeping
            // the IllegalArgumentException as its cause.
            LOGGER.error(LogEvents.ERROR.DATABASE_CONFIGURATION_INCORRECT,
                    ORCHESTRATOR_PROPERTY_PREFIX, DATABASE_PROPERTY,
                    propertyName);
            throw new BackbaseConfigurationException("Orchestrator Database Configuration is incorrect", iae);
        }
    }

}
