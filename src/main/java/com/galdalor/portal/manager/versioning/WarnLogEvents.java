/*
 * Catalogue of WARN-level log events built the same way as the error catalogue: each constant
 * holds a code, a {} message template and an action. The constructor appends the shared UTI
 * suffix, so DUPLICATED_RESULT reports id 034UTI. Because both catalogues use that suffix, the
 * warning codes 030 to 044 are told apart from the error codes 001 to 025 only by their numbers.
 */
package com.galdalor.portal.manager.versioning;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Logging constants for different warnings for UTI messages.
 */
public enum WarnLogEvents implements WarnLogEvent {

    /**
     * Most templates here end in (Deprecated) as message text; LINK_ITEM_NOT_FOUND and
     * ITEM_TYPE_NOT_IMPLEMENTED do not.
     */
    RUNTIME_EXCEPTION_DURING_VERSIONING("030", "Runtime exception during versioning event handling: {} (Deprecated)",
        "Check the server logs to determine cause"),
    COULD_NOT_CREATE_DOC("031", "Could not create document, cause {} (Deprecated)",
        "CMIS runtime exception; check server logs to determine problem root cause"),
    COULD_NOT_CLOSE_ZIP_INPUT("032", "Could not close zip input stream, cause: {} (Deprecated)",
        "Check server logs to determine root cause"),
    DUPLICATED_RESULT("034",
        "More than one result was returned for version history which should not happen. Version will not be restored (Deprecated)",
        "Logic error; contact Examplecorp support"),
    UNSUPPORTED_PACKAGE_TYPE("035", "Unsupported package type: '{}', unable to create VersionBundle (Deprecated)",
        "Logic error; contact Examplecorp support"),
    NO_CONTEXT_NAME("036",
        "Context item name for {} could not be determined. Versioning revert may display erratic results. (Deprecated)",
        "Logic error; contact Examplecorp support"),
    MULTIPLE_ITEMS("037", "Attempting to version a {} bundle with more than one {}. (Deprecated)",
        "Logic error; contact Examplecorp support."),
    /**
     * Takes two arguments in order: the uid that was looked up and the order value that was used
     * instead.
     */
    LINK_ITEM_NOT_FOUND("038", "Item was not found with uid: {} next order defaulted to {}",
        "Current order not found, order defaulted"),
    ITEM_TYPE_NOT_IMPLEMENTED("039", "Not implemented: {}", "Check server logs to determine root cause"),
    /**
     * This constant and the next two share the same message text, so only the id 040UTI, 041UTI or
     * 042UTI tells them apart in the log.
     */
    ERROR_RETRIEVING_HISTORY_DOC("040", "CMIS exception retrieving version history: {} (Deprecated)",
        "Unexpected CMIS error, check logfile for root cause."),
    ERROR_RETRIEVING_HISTORY_FLDR("041", "CMIS exception retrieving version history: {} (Deprecated)",
        "Unexpected CMIS error, check logfile for root cause."),
    ERROR_RETRIEVING_VERSIONS("042", "CMIS exception retrieving version history: {} (Deprecated)",
        "Unexpected CMIS error, check logfile for root cause."),
    ERROR_RETRIEVING_PROPERTIES("043", "CMIS exception retrieving object properties: {} (Deprecated)",
        "Unexpected CMIS error, check logfile for root cause."),
    ERROR_VERSIONING_CONTENT("044", "CMIS exception while versioning content: {} (Deprecated)",
        "Unexpected CMIS error, check logfile for root cause.");

    private String id;
    private String message;
    private String action;
    /**
     * Every constant has the fixed WARN level; it is not a constructor argument.
     */
    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.WARN;
    /**
     * This is a constant expression, which is what lets the enum constructor read this static
     * field.
     */
    private static final String SUFFIX = "UTI";

    private WarnLogEvents(String pId, String pMessage, String pAction) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
    }

    public String getId() {
        return this.id;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAction() {
        return this.action;
    }

    public ILogEvent.LogLevel getLevel() {
        return this.level;
    }

}
