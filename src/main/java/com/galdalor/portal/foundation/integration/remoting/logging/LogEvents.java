/*
 * Defines the catalog of log events for the remoting integration, each with an id, a message
 * template and a suggested action. The outer enum declares no constants and holds only the shared
 * action texts and the id suffix. The nested WARN and ERROR enums carry the concrete events. Each
 * event's level is fixed by the enum it belongs to rather than stored per constant.
 */
package com.galdalor.portal.foundation.integration.remoting.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents implements ILogEvent {
    ;

    /**
     * Action texts shared by several constants, so the same wording appears wherever the same
     * remedy applies.
     */
    private static final String CHECK_CONFIG = "Check configuration";
    private static final String CHECK_CONFIG_OR_NETWORK = "Check configuration or network";

    private static final String CHECK_LOG = "Check log file(s) for more detailed information";

    private String id;
    private String message;
    private String action;
    private LogLevel level;

    /**
     * Appended to every numeric id in both nested enums, so "3" becomes "3REM" and "500" becomes
     * "500REM".
     */
    private final static String SUFFIX = "REM";


    private LogEvents(final String pId, final String pMessage, final String pAction, LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getAction() {
        return this.action;
    }

    @Override
    public LogLevel getLevel() {
        return this.level;
    }

    /**
     * Warning events numbered 1 to 6; level is not stored per constant because getLevel always
     * returns WARN.
     */
    public static enum WARN implements WarnLogEvent {
        @Deprecated
        JGROUPS_CHANNEL_NOT_CONNECTED("1", "JGroups Channel not connected", CHECK_CONFIG_OR_NETWORK),
        @Deprecated
        JGROUPS_CHANNEL_CLOSED("2", "JGroups Channel is closed", CHECK_CONFIG_OR_NETWORK),
        /**
         * The {} marks where a value, here the configuration location, is inserted into the
         * message.
         */
        JGROUPS_INVALID_CONFIG_LOCATION("3", "Invalid JGroups configuration file location specified: {}", CHECK_CONFIG),
        JGROUPS_CONFIG_NOT_FOUND("4", "No JGroups configuration file found at specified location: {}", CHECK_CONFIG),
        JGROUPS_CHANNEL_NOT_CONNECTED_OR_CLOSED("5", "JGroups Channel not connected or closed", CHECK_CONFIG_OR_NETWORK),
        JGROUPS_EXCEPTION("6", "JGroups threw an exception. Message: {}", CHECK_CONFIG_OR_NETWORK);

        private final String id;
        private final String message;
        private final String action;

        private WARN(final String pId, final String pMessage, final String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getMessage() {
            return this.message;
        }

        @Override
        public String getAction() {
            return this.action;
        }

        @Override
        public LogLevel getLevel() {
            return LogLevel.WARN;
        }

    }

    /**
     * Error events numbered from 500; its JGROUPS_INVALID_CONFIG_LOCATION shares a name with the
     * WARN constant but has id "502REM" instead of "3REM", so references must name the nested
     * enum.
     */
    public static enum ERROR implements ErrorLogEvent {

        ERROR_DISPATCHING_LOCAL_EVENT("500", "Unable to locally dispatch received event: {} ", CHECK_LOG),
        ERROR_DISPATCHING_REMOTE_EVENT("501", "Unable to remotely dispatch event: {} ", CHECK_LOG),
        JGROUPS_INVALID_CONFIG_LOCATION("502", "Internal error reading configuration URI {}", CHECK_CONFIG);

        private final String id;

        private final String message;

        private final String action;

        ERROR(final String pId, final String pMessage, String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getMessage() {
            return this.message;
        }

        @Override
        public String getAction() {
            return this.action;
        }

        @Override
        public LogLevel getLevel() {
            // Every constant of this enum reports ERROR, whatever its id.
            return LogLevel.ERROR;
        }
    }
}
