/*
 * Lists the domain layer's log events as two enums, one per level, each constant carrying an id, a
 * message template and a suggested action. Every id is built from the constant's number plus a
 * shared suffix, so the events can be told apart from other modules' events.
 */
package com.galdalor.portal.orchestrator.domain.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public final class LogEvents {

    /**
     * Appended to every id in both enums.
     */
    private static final String SUFFIX= "DOM";

    private LogEvents() {
        //prevent instantiation of class
    }

    public enum ERROR implements ErrorLogEvent{
        /**
         * The message has three {} placeholders, so it needs three arguments when logged.
         */
        DATABASE_CONFIGURATION_INCORRECT("1", "Incorrect database configuration {}.{}={}", "Configure Orchestrator to use a valid database dialect");

        private final String id;
        private final String message;
        private final String action;


        ERROR(final String pId, final String pMessage, final String pAction) {
            // The id becomes the number plus the suffix, so "1" here is stored as "1DOM".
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
        public ILogEvent.LogLevel getLevel() {
            // Fixed for every constant in this enum, independent of the message.
            return ILogEvent.LogLevel.ERROR;
        }
    }

    public enum WARN implements WarnLogEvent {
        /**
         * With the suffix these ids become "2DOM", "3DOM" and "4DOM", distinct from the ERROR id
         * "1DOM".
         */
        APPROVALJOB_NOT_ATTACHED("2", "The approvalJob: {} is not attached to a WorkPackage", "Contact Backbase support"),
        THREAD_POOL_QUEUE_SIZE_IS_TOO_SMALL("3", "Thread pool queue size (orchestrator.threadpool.queuesize) is smaller then the number of tasks, executing in current thread, cause: {}", "please increase orchestrator.threadpool.queuesize property value"),
        ERROR_CLEANING_FOLDER("4", "Error cleaning folder: {} ", "Contact Backbase support");


        private final String id;
        private final String message;
        private final String action;


        WARN(final String pId, final String pMessage, final String pAction) {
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
        public ILogEvent.LogLevel getLevel() {
            // Every constant of this enum reports the WARN level.
            return ILogEvent.LogLevel.WARN;
        }
    }
}
