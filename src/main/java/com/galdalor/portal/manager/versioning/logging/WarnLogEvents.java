package com.galdalor.portal.manager.versioning.logging;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Logging events for the portal manager.
 * 
 *
 */
public enum WarnLogEvents implements WarnLogEvent {
    
    /**
     * Same message as ErrorLogEvents 008, logged here as a warning.
     */
    RUNTIME_EXCEPTION_DURING_VERSIONING("001", 
            "Runtime exception during versioning event handling: {}", 
            "Check the server logs to determine cause"),
    
    /**
     * Replaced by COULD_NOT_CREATE_DOC (014) with the same text; it stays so the 002 code keeps
     * its meaning.
     */
    @Deprecated
    COULD_NOT_CREATE_DOC_DEPRECATED("002", 
            "Could not create document, cause {}", 
            "CMIS runtime exception; check server logs to determine problem root cause"),
    
    COULD_NOT_CLOSE_ZIP_INPUT("003", 
            "Could not close zip input stream, cause: {}", 
            "Check server logs to determine root cause"),
    
    /**
     * Signals that the restore was skipped, not failed; the message states the version is left as
     * it is.
     */
    DUPLICATED_RESULT("004", 
            "More than one result was returned for version history"
            + " which should not happen. Version will not be restored", 
            "Logic error; contact Backbase support"),
    
    UNSUPPORTED_PACKAGE_TYPE("005", 
            "Unsupported package type: '{}', unable to create VersionBundle", 
            "Logic error; contact Backbase support"),
    
    NO_CONTEXT_NAME("006", 
            "Context item name for {} could not be determined."
            + " Versioning revert may display erratic results.", 
            "Logic error; contact Backbase support"),
    
    MULTIPLE_ITEMS("007", 
            "Attempting to version a {} bundle with more than one {}.", 
            "Logic error; contact Backbase support."),
    
    /**
     * Two arguments in order: the item uid, then the order value used in its place.
     */
    LINK_ITEM_NOT_FOUND("008", 
            "Item was not found with uid: {} next order defaulted to {}", 
            "Current order not found, order defaulted"),

    /**
     * Codes 009, 010 and 011 share one message; only the id tells which retrieval step failed.
     */
    ERROR_RETRIEVING_HISTORY_DOC("009", 
            "CMIS exception retrieving version history: {}", 
            "Unexpected CMIS error, check logfile for root cause."),
                    
    ERROR_RETRIEVING_HISTORY_FLDR("010", 
            "CMIS exception retrieving version history: {}", 
            "Unexpected CMIS error, check logfile for root cause."),
    
    ERROR_RETRIEVING_VERSIONS("011", 
            "CMIS exception retrieving version history: {}", 
            "Unexpected CMIS error, check logfile for root cause."),
                    
    ERROR_RETRIEVING_PROPERTIES("012", 
            "CMIS exception retrieving object properties: {}", 
            "Unexpected CMIS error, check logfile for root cause."),
            
    ERROR_VERSIONING_CONTENT("013", 
            "CMIS exception while versioning content: {}", 
            "Unexpected CMIS error, check logfile for root cause."), 
            
    /**
     * Current code for document creation failures; use this one and not 002.
     */
    COULD_NOT_CREATE_DOC("014", 
            "Could not create document, cause {}", 
            "CMIS runtime exception; check server logs to determine problem root cause"),
            
    APPROVAL_MESSAGE_CANNOT_BE_DECODED("015",
            "Approval message cannot be decoded {}",
            "Check server logs to determine root cause"); 

    
    // Member variables
    /** The error id number */ 
    private String id;
    /** The error message */
    private String message;
    /** The action to take for this error */
    private String action;
    /** The log event severity level */
    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.WARN;
    /** Suffix appended to every versioning event id */
    private static final String SUFFIX = "VER";
    
    /**
     * Creates a warnings logging event.
     * 
     * @param pId       the event code, to which the versioning suffix is appended.
     * @param pMessage
     * @param pAction
     */
    WarnLogEvents(String pId, String pMessage, String pAction) {
        // Each code gets the suffix, so "004" becomes "004VER"; the same ids appear in
        // ErrorLogEvents at a different level.
        this.id = pId + SUFFIX;
        message = pMessage;
        action = pAction;
    }
    
    /** 
     * Returns the unique id of this exception code. 
     */
    @Override
    public String getId() {
        return id;
    }
    
    /** 
     * Returns the exception message for this exception code.
     */
    @Override
    public String getMessage() {
        return message;
    }
    
    /** 
     * Returns the action to take for this exception code. 
     */
    @Override
    public String getAction() {
        return action;
    }

    /** 
     * Returns the level of this log event. 
     */
    @Override
    public ILogEvent.LogLevel getLevel() {
        // Fixed at WARN for every constant in this enum.
        return level;
    }
}
