/*
 * Defines the remoting integration's log events as enum constants. Each carries an id, a message
 * that may hold {} placeholders, and a suggested action. The outer enum declares no constants of
 * its own: the concrete events sit in the nested WARN and ERROR enums, which report a fixed level
 * per type. Every constructor appends SUFFIX to the given id, so all ids built here end in "REM".
 */
package com.galdalor.portal.foundation.integration.remoting.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events of the remoting integration.
 */
public enum LogEvents implements ILogEvent {

    /**
     * The lone semicolon ends an empty constant list, which lets the enum still declare fields, a
     * constructor and getters.
     */
    ;

    /**
     * Shared action texts, used by the nested enums' constants so that events needing the same
     * remedy are worded alike.
     */
    private static final String CHECK_CONFIG = "Check configuration";

    private static final String CHECK_CONFIG_OR_NETWORK = "Check configuration or network";

    private static final String CHECK_LOG = "Check log file(s) for more detailed information";

    private String id;

    private String message;

    private String action;

    private ILogEvent.LogLevel level;

    /*
     * Suffix appended to every event id.
     */
    private static final String SUFFIX = "REM";

    /**
     * Constructor LogEvents(id, message, action, level).
     */
    private LogEvents(final String pId, final String pMessage, final String pAction, final ILogEvent.LogLevel pLevel) {
        // The suffix is joined once at construction, so getId returns e.g. "1REM" for an id passed
        // as "1".
        id = pId + SUFFIX;
        message = pMessage;
        action = pAction;
        level = pLevel;
    }

    /**
     * Getter for ID of Event.
     */
    public String getId() {

        return id;
    }

    /**
     * Getter for message of Event.
     */
    public String getMessage() {

        return message;
    }

    /**
     * Getter for action of Event.
     */
    public String getAction() {

        return action;
    }

    /**
     * To obtain the level of the Event.
     */
    public LogLevel getLevel() {

        return level;
    }

    /**
     * Enumeration of warn log events.
     */
    public static enum WARN implements WarnLogEvent {

        @Deprecated JGROUPS_CHANNEL_NOT_CONNECTED("1", "JGroups Channel not connected",
                CHECK_CONFIG_OR_NETWORK),

        @Deprecated JGROUPS_CHANNEL_CLOSED("2", "JGroups Channel is closed", CHECK_CONFIG_OR_NETWORK),

        JGROUPS_INVALID_CONFIG_LOCATION("3", "Invalid JGroups configuration file location specified: {}",
                CHECK_CONFIG),

        JGROUPS_CONFIG_NOT_FOUND("4", "No JGroups configuration file found at specified location: {}",
                CHECK_CONFIG),

        JGROUPS_CHANNEL_NOT_CONNECTED_OR_CLOSED ("5", "JGroups Channel not connected or closed",
                CHECK_CONFIG_OR_NETWORK),

        /**
         * A message containing {} expects one argument supplied when the event is logged, here the
         * exception's message.
         */
        JGROUPS_EXCEPTION ("6", "JGroups threw an exception. Message: {}", CHECK_CONFIG_OR_NETWORK);

        private final String id;

        private final String message;

        private final String action;

        private WARN(final String pId, final String pMessage, final String pAction) {
            id = pId + SUFFIX;
            message = pMessage;
            action = pAction;
        }

        public String getId() {

            return id;
        }

        public String getMessage() {

            return message;
        }

        public String getAction() {

            return action;
        }

        public ILogEvent.LogLevel getLevel() {

            // The level comes from the type rather than a field, so every WARN constant reports
            // WARN.
            return ILogEvent.LogLevel.WARN;
        }
    }

    /**
     * Enumeration of error log events which throw an exception.
     */
    public static enum ERROR implements ErrorLogEvent {

        ERROR_DISPATCHING_LOCAL_EVENT("500", "Unable to locally dispatch received event: {} ", CHECK_LOG),

        ERROR_DISPATCHING_REMOTE_EVENT("501", "Unable to remotely dispatch event: {} ", CHECK_LOG),

        /**
         * Shares its name with a WARN constant, but its id 502REM differs from that one's 3REM, so
         * the two are told apart by id and by enclosing type.
         */
        JGROUPS_INVALID_CONFIG_LOCATION("502", "Internal error reading configuration URI {}", CHECK_CONFIG);

        private final String id;

        private final String message;

        private final String action;

        private ERROR(final String pId, final String pMessage, final String pAction) {
            id = pId + SUFFIX;
            message = pMessage;
            action = pAction;
        }

        public String getId() {

            return id;
        }

        public String getMessage() {

            return message;
        }

        public String getAction() {

            return action;
        }

        public ILogEvent.LogLevel getLevel() {

            // Likewise fixed by type: every ERROR constant reports ERROR.
            return ILogEvent.LogLevel.ERROR;
        }
    }
}
