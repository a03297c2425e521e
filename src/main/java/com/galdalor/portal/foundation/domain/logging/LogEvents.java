package com.galdalor.portal.foundation.domain.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Contains the list of possible log events for the foundation domain
 *
 */
public enum LogEvents {
    /**
     * The outer enum declares no constants, so its fields, constructor and getters are never used
     * by an instance; only the nested WARN and ERROR enums and the shared constants are live.
     */
    ;

    /** Message to check logs */
    private static final String CHECK_LOG = "Check Log";

    /** Message to imply to check data */
    private static final String CHECK_DATA = "Check Data";

    /** Message to imply to check config */
    private static final String CHECK_CONFIG = "Check CONFIG";

    /** Message to imply to check pattern */
    private static final String CHECK_PATTERN = "Check PATTERN";

    /** Log id */
    private String id;

    /** The log message */
    private String message;

    /** The action */
    private String action;

    /** The log level */
    private ILogEvent.LogLevel level;

    /** Log id suffix for the domain log events */
    private static final String SUFFIX = "DOM";

    /**
     * Creates a new log event
     * 
     * @param pId
     *            id
     * @param pMessage
     *            message
     * @param pAction
     *            action
     * @param pLevel
     *            level
     */
    private LogEvents(String pId, String pMessage, String pAction,
            ILogEvent.LogLevel pLevel) {
        // Every id gets the domain suffix, so id "1" becomes "1DOM"; the nested enums apply the
        // same rule.
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return this.action;
    }

    /**
     * @return the log level
     */
    public ILogEvent.LogLevel getLevel() {
        return this.level;
    }

    /**
     * Warning log events
     */
    public enum WARN implements WarnLogEvent {

        /**
         * Ids are hand-assigned strings shared across WARN and ERROR (6 and 7 live in ERROR), so a
         * new event must pick a number unused in both enums to keep ids unique.
         */
        AUDITING_CONFIGURATION_MISSING(
                "1",
                "Auditing Configuration is missing auditing: defaulting to disabled.",
                CHECK_LOG),
        /**
         * Each {} placeholder is filled positionally by the logger, so callers must pass as many
         * arguments as the message has placeholders.
         */
        PROPERTY_COULD_NOT_LOADED("2",
                "property '{}.properties' could not be loaded", CHECK_DATA),
        /**
         * Three placeholders: the proxy kind, the property name, then the proxy kind again.
         */
        PROXY_DESTINATION_PROPERTY_NOT_SET(
                "3",
                "{} proxy destination property {} not set, {} proxy is disabled",
                CHECK_DATA),
        PROXY_USERNAME_PROPERTY_NOT_SET(
                "4",
                "{} proxy username property {} not set, {} proxy is disabled",
                CHECK_DATA),
        PROXY_PASSWORD_PROPERTY_NOT_SET("5",
                "{} proxy password property {} not set, {} proxy is disabled",
                CHECK_DATA), TARGETING_CONFIGURATION_CORRUPTED("8",
                "Targeting Configuration is corrupted.", CHECK_LOG),
        CACHE_WARM_UP_PAGES_FILE_UNDEFINED("9",
                "Cache warm-up is enabled but no pages file is defined.", CHECK_CONFIG),
        PROPERTY_CONTAINS_EMPTY_VALUES("10",
                "property '{}' contains empty values, which are ignored", CHECK_CONFIG);

        /** The id */
        private final String id;

        /** The message */
        private final String message;

        /** The action */
        private final String action;

        /**
         * Creates a new log event
         * 
         * @param pId
         *            id
         * @param pMessage
         *            message
         * @param pAction
         *            action
         */
        WARN(final String pId, final String pMessage, final String pAction) {
            // Nested enums may read the outer enum's private static SUFFIX, so all domain ids end
            // in "DOM".
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getId() {
            return this.id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getMessage() {
            return this.message;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getAction() {
            return this.action;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            // The level is fixed by the enum rather than stored per constant, so every WARN event
            // logs at WARN.
            return ILogEvent.LogLevel.WARN;
        }
    }

    /**
     * Error log events
     */
    public enum ERROR implements ErrorLogEvent {

        /**
         * Message takes two arguments in order: the configuration key, then the cause.
         */
        COULD_NOT_SET_CONFIGURATION("6",
                "Could not set configuration for key:{} cause: {}", CHECK_CONFIG), SECURITY_MASK_INVALID(
                "7", "Not a valid mask # {}", CHECK_PATTERN);

        /** The id */
        private final String id;

        /** The message */
        private final String message;

        /** The action */
        private final String action;

        /**
         * Creates a new log event
         * 
         * @param pId
         *            id
         * @param pMessage
         *            message
         * @param pAction
         *            action
         */
        ERROR(final String pId, final String pMessage, final String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getId() {
            return this.id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getMessage() {
            return this.message;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getAction() {
            return this.action;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            // Every ERROR event logs at ERROR regardless of constant.
            return ILogEvent.LogLevel.ERROR;
        }
    }
}
