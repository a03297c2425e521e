/*
 * Defines the log events of the configuration framework. The outer enum declares no constants and
 * only groups the shared SUFFIX with the nested WARN and ERROR enums, which hold each event's id,
 * message template and suggested action. Each id is a short code with "CMM" appended, so
 * COULD_NOT_IDENTIFY_DATABASE_FOR_DIALECT gets "ECMM" and DATASOURCE_CONNECTION_ERROR gets
 * "121CMM". Each nested enum returns its level as a constant rather than storing it. The logger
 * fills the {} placeholders in a message with the caller's arguments, in order.
 */
package com.galdalor.portal.commons.configuration.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Class describing log events that can be produced by configuration framework.
 * 
 * 
 */
public enum LogEvents implements ILogEvent {
    /**
     * With no constants declared, the fields and constructor below are never reached through an
     * instance, and callers use the nested WARN and ERROR enums instead.
     */
    ;

    private final String id;
    private final String message;
    private final String action;
    private final LogLevel level;

    /**
     * Both nested enums can read this suffix because it is a static constant of the enclosing
     * type. A given event's id therefore has the same form wherever it is logged.
     */
    private static final String SUFFIX = "CMM";

    /**
     * Basic constructor allowing to describe a LogEvent.
     * 
     * @param pId the message id
     * @param pMessage the message content
     * @param pAction the message action
     * @param pLevel the message level
     */
    private LogEvents(String pId, String pMessage, String pAction, LogLevel pLevel) {
        // Concatenation builds the full id, for example "3" becomes "3CMM".
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    /**
     * Enumeration of warn messages.
     * 
     *
     */
    public static enum WARN implements WarnLogEvent {

        /**
         * This event and the next have identical message and action text, so only their ids
         * ("1CMM" and "2CMM") tell them apart in log output.
         */
        NO_JNDI_DEFINED(
                "1",
                "Jndi entry {} not defined, falling back to backbase.properties",
                "Verify your application server configuration. No actions required if JNDI is not used."),
        NO_JNDI_DEFINED_INITIALISER(
                "2",
                "Jndi entry {} not defined, falling back to backbase.properties",
                "Verify your application server configuration. No actions required if JNDI is not used."),
        COULD_NOT_IDENTIFY_DATABASE_FOR_DIALECT(
                "E",
                "Could not identify database to be used with dialect: [{}], defaulting to h2",
                "No action required"),
        /**
         * The message has two placeholders, so the caller passes both property names in that
         * order: DatabaseTypeMapper passes the database type property first and the dialect
         * property second.
         */
        DATABASE_CONFIGURATION_MISSING("F", "No database type or dialect specified for properties {} or {}",
                "Verify your database configuration"), 
        EMPTY_PROPERTY("5", "Defined property {} has an empty value", "Verify properties configuration file");

        private final String id;
        private final String message;
        private final String action;

        /**
         * Same id scheme as the outer constructor: the code given here gets SUFFIX appended.
         */
        private WARN(String pId, String pMessage, String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public LogLevel getLevel() {
            // The level is fixed for the whole enum, so every WARN constant reports WARN
            // regardless of its text.
            return LogLevel.WARN;
        }

    }

    /**
     * Enumeration of error messages.
     *
     */
    public static enum ERROR implements ErrorLogEvent {

        ERROR_LOADING_LOGGING_CONFIGURATION("3",
                "Logging configuration could not be loaded from {}. Message: {}",
                "Verify your JNDI configuration or backbase.properties file location"),

        /**
         * Callers supply two arguments, the expected count first and the received count second.
         */
        CONFIGURATION_WRONG_MAPPINGS_COUNT("15",
                "Wrong number of mapping files received - expecting {} but was {}",
                "Verify your externalized hibernate mapping files location"),

        /**
         * BackbaseDelegatingDataSource fills the single placeholder with the recorded JDBC URL,
         * which may be null, and passes the exception as an extra trailing argument.
         */
        DATASOURCE_CONNECTION_ERROR("121", "Unable to obtain connection from database: {}",
                "Check your database status and datasource configuration"),

        ERROR_LOADING_HIBERNATE_CONFIGURATION("16", "Error loading hibernate configuration files. Message: {}",
                "Verify your hibernate configuration files");

        private final String id;
        private final String message;
        private final String action;

        private ERROR(String pId, String pMessage, String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public LogLevel getLevel() {
            // As in WARN, the level is a constant of the enum, not a per-constant field.
            return LogLevel.ERROR;
        }

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

}
