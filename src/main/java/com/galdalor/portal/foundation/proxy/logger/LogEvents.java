/*
 * Defines the proxy's fixed log events, each with an id, a message template with {} placeholders
 * and a suggested action, and exposes them through the ILogEvent interface family. Warning events
 * live in the nested WARN enum and error events in the nested ERROR enum. Each nested type stores
 * its own id, message and action, and returns a fixed level instead of storing one. Every id is
 * built at construction by appending SUFFIX to the short number given to the constant.
 */
package com.galdalor.portal.foundation.proxy.logger;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Logging events enumeration for proxy.
 *
 * Every id is the given number followed by the "PSP" suffix.
 */
public enum LogEvents implements ILogEvent {
    /**
     * No constants are declared at this level; the events are the constants of WARN and ERROR
     * below.
     */
    ;
    private String id;
    private String message;
    private String action;
    private LogLevel level;
    /**
     * Appended to every id in all three constructors, so the number "1" becomes the id "1PSP". It
     * must stay a compile-time constant, because Java only lets an enum constructor read a static
     * field of its own enum when that field is a constant variable.
     */
    private static final String SUFFIX = "PSP";

    /**
     * Creates a log event.
     *
     * @param pId LOGGING ID
     * @param pMessage The information message
     * @param pAction The action
     * @param pLevel LOGGING Level
     */
    private LogEvents(String pId, String pMessage, String pAction, LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAction() {
        return action;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LogLevel getLevel() {
        return level;
    }

    /**
     * Warning levels.
     *
     */
    public static enum WARN implements WarnLogEvent {
        ORCHESTRATOR_PROXY_NOT_CONFIGURED("1", "Orchestrator proxy is disabled, no destination, username or password set", "Check the orchestrator proxy configuration"),

        /**
         * The message has two {} placeholders, the URL first and then a message, filled by
         * position.
         */
        INCORRECT_ORCHESTRATOR_URL("2", "Incorrect orchestrator url: {}. Message: {}", "Check the orchestrator proxy configuration");

        private final String id;
        private final String message;
        private final String action;


        /**
         * Creates a warning event.
         *
         * @param pId
         * @param pMessage
         * @param pAction
         */
        private WARN(String pId, String pMessage, String pAction) {
            // For INCORRECT_ORCHESTRATOR_URL this gives "2" + "PSP" = "2PSP".
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }


        /**
         * @see com.galdalor.portal.commons.api.logging.WarnLogEvent#getId()
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.WarnLogEvent#getMessage()
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.WarnLogEvent#getAction()
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.WarnLogEvent#getLevel()
         */
        @Override
        public LogLevel getLevel() {
            // The level is fixed rather than stored, so every WARN constant reports WARN whatever
            // its arguments.
            return LogLevel.WARN;
        }
    }

    /**
     * Error levels.
     *
     */
    public static enum ERROR implements ErrorLogEvent {
        /**
         * Error ids run from "500PSP" to "504PSP"; every message except
         * ORCHESTRATOR_CREDENTIALS_INVALID expects one {} argument.
         */
        ORCHESTRATOR_PROXY_IOEXCEPTION("500", "An error occured trying to contact orchestrator. Message: {}", "Please check the error message and the orchestrator system"),

        ORCHESTRATOR_CREDENTIALS_INVALID("501", "Orchestrator username or password invalid", "Please check the orchestrator proxy configuration"),

        PTC_PROXY_IOEXCEPTION("502", "Could not connect to remote ptc system. Message: {}", "Please check the error message and the ptc system"),

        PTC_MALFORMED_URL("503", "Malformed Proxy url. Message: {}", "Please check the error message and the proxy configuration."),

        PTC_URI_SYNTAX("504", "Uri Syntax exception. Message: {}", "Please check the error message and the proxy configuration.");

        private final String id;
        private final String message;
        private final String action;


        /**
         * Creates an error event.
         *
         * @param pId
         * @param pMessage
         * @param pAction
         */
        private ERROR(String pId, String pMessage, String pAction) {
            // The numbers here are in the 500s, so "500" becomes "500PSP", keeping error ids apart
            // from the single-digit warning ids.
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }


        /**
         * @see com.galdalor.portal.commons.api.logging.ErrorLogEvent#getId()
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.ErrorLogEvent#getMessage()
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.ErrorLogEvent#getAction()
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * @see com.galdalor.portal.commons.api.logging.ErrorLogEvent#getLevel()
         */
        @Override
        public LogLevel getLevel() {
            // Fixed for every ERROR constant, mirroring WARN.getLevel.
            return LogLevel.ERROR;
        }
    }
}
