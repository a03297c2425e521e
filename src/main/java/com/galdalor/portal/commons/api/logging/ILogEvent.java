package com.galdalor.portal.commons.api.logging;

/**
 * A Log event describes an event that happens at runtime,
 * the information needed for the log files and the path to follow after the log message
 * This interface needs to be implemented in order for the strict logging solution to work.
 */
public interface ILogEvent {

    /**
     * Shared default for events whose action text has nothing for the reader to do;
     * implementations may return it from getAction.
     */
    String NO_ACTION_REQUIRED = "No action required";

    /**
     * @return The Unique Id of the log message.
     */
    String getId();

    /**
     * @return the message of this Log Event.
     */
    String getMessage();

    /**
     * @return the Action of this Log Event.
     */
    String getAction();

    /**
     * Enumeration of supported log levels.
     */
    enum LogLevel {
        /**
         * Declared from least to most severe, so ordinal comparison follows severity.
         */
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * @return the log levels for this event.
     */
    LogLevel getLevel();
}
