package com.galdalor.portal.commons.configuration;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

/**
 * Class that maps a dialect to a database type.
 * 
 * 
 */
public class DatabaseTypeMapper {
    /**
     * Events logged here use the codes defined in the configuration LogEvents, so each id carries
     * the "CMM" suffix.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CF.logger(DatabaseTypeMapper.class);

    /**
     * Extract database from dialect.
     * 
     * @param configuration
     *            to retrieve properties.
     * @param dbPropertyname
     *            the default property for the database type.
     * @param dialectPropertyName
     *            alternative property with dialect name.
     * @return the database type.
     */
    public String determineDatabaseType(BackbaseConfiguration configuration, String dbPropertyname,
            String dialectPropertyName) {

        // An explicit database type always wins over the dialect, even if the two disagree.
        String dbProperty = configuration.getString(dbPropertyname);
        if (dbProperty != null) {
            LOGGER.info("The database type property: {} is: {}", dbPropertyname, dbProperty);
        } else {
            // try to extract the dialect from the property file
            String dialect = configuration.getString(dialectPropertyName);
            if (dialect == null) {
                LOGGER.warn(LogEvents.WARN.DATABASE_CONFIGURATION_MISSING, dbPropertyname, dialectPropertyName);
                // With neither property set the result is "h2", never null, so callers can rely on
                // a value.
                dbProperty = "h2";
            } else {
                LOGGER.info("The database type property: {} is: {}", dialectPropertyName, dialect);
                dbProperty = identifyDatabaseFromDialect(dialect);
            }
        }

        return dbProperty;
    }

    private String identifyDatabaseFromDialect(String dialect) {
        String database;
        // Order matters: the first matching substring wins, so a dialect naming two vendors maps
        // to the earlier check. Matching is case-insensitive, e.g.
        // "org.hibernate.dialect.Oracle10gDialect" gives "oracle".
        if (dialect.toLowerCase().contains("db2")) {
            database = "db2";
        } else if (dialect.toLowerCase().contains("oracle")) {
            database = "oracle";
        } else if (dialect.toLowerCase().contains("sqlserver")) {
            database = "sqlserver";
        } else if (dialect.toLowerCase().contains("mysql")) {
            database = "mysql";
        } else if (dialect.toLowerCase().contains("h2")) {
            database = "h2";
        } else {
            // unknown dialect: fall back to h2
            database = "h2";
            // Unknown dialects also resolve to "h2", but with a warning so the fallback is visible
            // in the log.
            LOGGER.warn(LogEvents.WARN.COULD_NOT_IDENTIFY_DATABASE_FOR_DIALECT, dialect);
        }
        return database;
    }

}
