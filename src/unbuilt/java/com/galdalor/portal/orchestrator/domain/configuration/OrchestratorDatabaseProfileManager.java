/*
 * Turns database settings from the Backbase configuration into active Spring profiles and system
 * properties for two stores, the orchestrator database and the auditing database. initialize
 * handles the orchestrator side first and then auditing. For each store it copies a configured
 * Hibernate dialect class into the environment's system properties. It then picks either a
 * database-specific profile or, when a mapping property is set, an externalized one. The class is
 * a static utility with a private constructor.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.DatabaseTypeMapper;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.orchestrator.domain.logging.LogEvents;

import org.springframework.core.env.ConfigurableEnvironment;

public final class OrchestratorDatabaseProfileManager {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(OrchestratorDatabaseProfileManager.class);

    private static final String ORCHESTRATOR_PROPERTY_PREFIX = "orchestrator";

    private static final String DATABASE_PROPERTY = ORCHESTRATOR_PROPERTY_PREFIX + ".database";

    private static final String PROFILE_PREFIX = ORCHESTRATOR_PROPERTY_PREFIX + "-";

    private static final String DIALECT_PROPERTY = "database." + ORCHESTRATOR_PROPERTY_PREFIX + ".hibernate.dialect.class";

    private static final String ORCHESTRATOR_MAPPING_PROPERTY = "backbase.orchestrator.mapping";

	private static final String AUDITING_DIALECT_PROPERTY = "database.auditing.hibernate.dialect.class";

	private static final String AUDITING_DATABASE_PROPERTY = "auditing.database";

	private static final String AUDITING_MAPPING_PROPERTY = "backbase.auditing.mapping";
    
    private OrchestratorDatabaseProfileManager() {}

    public static void initialize(DatabaseTypeMapper databaseTypeMapper, ConfigurableEnvironment environment, BackbaseConfiguration backbaseConfiguration)
            throws BackbaseConfigurationException {

        // DatabaseTypeMapper resolves the type from orchestrator.database and the orchestrator
        // dialect property. The type is computed even when the externalized branch below does not
        // use it.
        String database = databaseTypeMapper.determineDatabaseType(backbaseConfiguration, DATABASE_PROPERTY, DIALECT_PROPERTY);

        // The dialect is copied only when configured, so an absent value leaves any existing
        // system property untouched.
        if (backbaseConfiguration.getString(DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(DIALECT_PROPERTY, backbaseConfiguration.getString(DIALECT_PROPERTY));
        }

        // Without an externalized mapping, the profile is orchestrator- plus the resolved type, so
        // type X gives orchestrator-X. With a mapping, orchestrator-externalized is added instead
        // and the mapping value is exposed as a system property.
        if (backbaseConfiguration.getProperty(ORCHESTRATOR_MAPPING_PROPERTY) == null) {
            environment.addActiveProfile(profileNameFor(database, backbaseConfiguration.getString(DATABASE_PROPERTY)));
        } else {
            environment.addActiveProfile(PROFILE_PREFIX + "externalized");
            environment.getSystemProperties().put(ORCHESTRATOR_MAPPING_PROPERTY, backbaseConfiguration.getProperty(ORCHESTRATOR_MAPPING_PROPERTY));
        }

        // Unlike the orchestrator type, the auditing type is always written to the system
        // properties and is never checked against DatabaseDialect.
        String auditDb = databaseTypeMapper.determineDatabaseType(backbaseConfiguration, AUDITING_DATABASE_PROPERTY, AUDITING_DIALECT_PROPERTY);

        environment.getSystemProperties().put(AUDITING_DATABASE_PROPERTY, auditDb);

        if (backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY) != null) {
            environment.getSystemProperties().put(AUDITING_DIALECT_PROPERTY, backbaseConfiguration.getString(AUDITING_DIALECT_PROPERTY));
        }

        // The auditing profile defaults to psAudit- plus the type, so type X gives psAudit-X. It
        // becomes psAudit-externalized when an auditing mapping is configured, and only one audit
        // profile is added.
        String auditProfile = "psAudit-" + auditDb;

        if (backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY) != null) {
            auditProfile = "psAudit-externalized";
            environment.getSystemProperties().put(AUDITING_MAPPING_PROPERTY, backbaseConfiguration.getProperty(AUDITING_MAPPING_PROPERTY));
        }

        environment.addActiveProfile(auditProfile);
    }

    /**
     * The type must match a DatabaseDialect constant name exactly, because valueOf is
     * case-sensitive, and a null type makes valueOf throw NullPointerException, which is not
     * caught here. A mismatch logs the raw property value and is rethrown as
     * BackbaseConfigurationException, which leaves initialize before any auditing setup runs.
     */
    private static String profileNameFor(String databaseType, String propertyName) throws BackbaseConfigurationException {
        try {
            DatabaseDialect databaseDialect = DatabaseDialect.valueOf(databaseType);
            LOGGER.info("Orchestrator database configured for: {}", databaseDialect.name());
            return PROFILE_PREFIX + databaseDialect.name();
        } catch (IllegalArgumentException iae) {
            LOGGER.error(LogEvents.ERROR.DATABASE_CONFIGURATION_INCORRECT, ORCHESTRATOR_PROPERTY_PREFIX, DATABASE_PROPERTY,
            		propertyName);
            throw new BackbaseConfigurationException("Orchestrator Database Configuration is incorrect", iae);
        }
    }
}
