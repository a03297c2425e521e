/*
 * Defines the catalogue of log events that the schema validator passes to its logger, with each
 * event carrying an id, message text, suggested action and level. The outer enum and the nested
 * WARN enum declare no constants, so the seven ERROR constants are the only events. Every
 * constructor appends SUFFIX to the short id, so ERROR constant "4" reports the id "4CSV". Each
 * nested enum reports a fixed level instead of storing one.
 */
package com.galdalor.portal.contentservices.validator.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents implements ILogEvent {
    /**
     * The bare semicolon ends an empty constant list, which Java requires before fields and
     * methods can follow.
     */
    ;

    private final String id;
    private final String message;
    private final String action;
    private final LogLevel level;

    /**
     * Enum constructors may only read static fields that are compile-time constants, which is why
     * this literal constant works in all three constructors.
     */
    private static final String SUFFIX = "CSV";

    /**
     * Builds the stored id by concatenation, for example "3" becomes "3CSV".
     */
    private LogEvents(final String pId, final String pMessage, final String pAction, final LogLevel pLevel) {
        id = pId + SUFFIX;
        message = pMessage;
        action = pAction;
        level = pLevel;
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

    public enum WARN implements WarnLogEvent {
        ;

        private final String id;
        private final String message;
        private final String action;

        private WARN(final String pId, final String pMessage, final String pAction) {
            id = pId + SUFFIX;
            message = pMessage;
            action = pAction;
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

        /**
         * WARN events take no level argument, so every WARN constant reports LogLevel.WARN.
         */
        @Override
        public LogLevel getLevel() {
            return LogLevel.WARN;
        }
    }

    /**
     * Each message holds one {} placeholder, which matches the single argument that
     * RepositorySchemaValidator passes in each of its LOGGER.error calls.
     */
    public enum ERROR implements ErrorLogEvent {

        VARIABLE_IS_NOT_CREATABLE("1", "Not allowed to create a document, type definition id = {}", "Inspect the logs"),
        DOCUMENT_PRESENT_NO_CONTENT_STREAM("2", "Document {} is present, but content stream is not available", "Inspect the logs"),
        DOCUMENT_NOT_PRESENT_FOR_CONTENT_STREAM("3", "The document {} to get content stream for is not present", "Inspect the logs"),
        PROPERTY_IS_REQUIRED("4", "The required property {} is missing", "Inspect the logs"),
        PROPERTY_IS_READ_ONLY_UPDATE("5", "Can not set a read-only property {} during update", "Inspect the logs"),
        PROPERTY_IS_READ_ONLY_CREATE("6", "Can not set a read-only property {} that can be set during creation", "Inspect the logs"),
        MAX_CACHE_EXCLUSION_LIST_REACHED("7", "The maximum of the cache exclusion list (255) is reached. {}", "No action required"),
        ;

        private final String id;
        private final String message;
        private final String action;

        private ERROR(final String pId, final String pMessage, final String pAction) {
            id = pId + SUFFIX;
            message = pMessage;
            action = pAction;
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

        /**
         * Every ERROR constant reports LogLevel.ERROR, whichever id it has.
         */
        @Override
        public LogLevel getLevel() {
            return LogLevel.ERROR;
        }
    }
}
