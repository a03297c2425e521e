/*
 * Defines this component's warning and error log events as two nested enums, each constant
 * carrying an id, a message template and a suggested action. Each constructor builds the id by
 * appending a shared suffix to a short number, so the first ERROR constant gets the id "1DOM".
 * Message templates use {} placeholders, which are filled with arguments in order.
 */
package com.galdalor.portal.orchestrator.domain.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log event codes of this component; every id carries the component suffix.
 *
 */
public final class LogEvents {

    /**
     * Appended after the number rather than placed before it, so WARN constant "3" becomes "3DOM".
     */
    private static final String SUFFIX = "DOM";

    private LogEvents() {
    }

    /**
     * Warning events. getLevel is fixed to WARN for every constant, so one event cannot change its
     * level.
     */
    public enum WARN implements WarnLogEvent {

        APPROVALJOB_NOT_ATTACHED("2", "The approvalJob: {} is not attached to a WorkPackage", "Contact Backbase support"),
        THREAD_POOL_QUEUE_SIZE_IS_TOO_SMALL("3", "Thread pool queue size (orchestrator.threadpool.queuesize) is smaller then the number of tasks, executing in current thread, cause: {}", "please increase orchestrator.threadpool.queuesize property value"),
        ERROR_CLEANING_FOLDER("4", "Error cleaning folder: {} ", "Contact Backbase support");

        private final String id;
        private final String message;
        private final String action;

        /**
         * The suffix is joined once here, so getId returns the finished id with no further work.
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
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.WARN;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getAction() {
            return action;
        }
    }

    /**
     * Error events, built the same way as WARN except that getLevel always returns ERROR.
     */
    public enum ERROR implements ErrorLogEvent {

        /**
         * Expects three arguments, substituted left to right into the {}.{}={} pattern.
         */
        DATABASE_CONFIGURATION_INCORRECT("1", "Incorrect database configuration {}.{}={}", "Configure Orchestrator to use a valid database dialect");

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
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String getAction() {
            return action;
        }
    }
}
