package com.galdalor.portal.manager.versioning.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

/**
 * Logging events for the portal manager.
 * 
 *
 */
public enum ErrorLogEvents implements ErrorLogEvent {

    /**
     * Codes 001 to 008 belong to item and controller failures; from 500 on they belong to
     * configuration and data access.
     */
    NO_ITEM_FOUND_FOR_VERSIONING("001", 
            "No item found for versioning [{}]", 
            "Check error log for root cause"),
    
    VERSIONING_FAILED("002",
            "Versioning failed [{}]", 
            "Check error log for root cause"),
    
    DOCUMENT_NOT_FOUND("003",
            "The document at path [{}] could not be found", 
            "Check error log for root cause"),
    
    RESTORE_RUNTIME_ERROR("004",
            "RuntimeException in restore", 
            "Check error log for root cause"),
    
    RIGHTS_NOT_FOUND("005",
            "Rights not found for itemName [{}]", 
            "Check error log for root cause"),
    
    /**
     * Also used by PreviewController for restore-warning failures. The four {} slots are filled in
     * order: uuid, version, portal, cause.
     */
    CTRL_DB_EX_PREVIEW_GET_PAGE_VERSION("006",
            "Database exception while getting page uuid {} at version {} "
            + "in portal {}, cause :{}",
            "Check database and database connection"),
    
    /**
     * Same four-argument order as 006; callers pass link, version, portal, cause.
     */
    CTRL_DB_EX_PREVIEW_GET_LINK_VERSION("007",
            "Database exception while getting link uuid {} at version {} "
            + "in portal {}, cause :{}",
            "Check database and database connection"),
    
    /**
     * Same text as WarnLogEvents.RUNTIME_EXCEPTION_DURING_VERSIONING, but logged as an error under
     * its own id.
     */
    RUNTIME_EXCEPTION_DURING_VERSIONING("008",
            "Runtime exception during versioning event handling: {}",
            "Check the server logs to determine cause"),
    
    // Other Versioning errors - 500 range
    /** 500 */
    VERSIONING_ENABLED_BUT_REPOSITORY_NOT_CONFIGURED(
            "500",
            "foundation.versioning.enabled was set to true, but no content repository was configured",
            "Configured a content repository using the properties: \n"
            + "- foundation.content.proxy.destination, \n "
            + "- foundation.content.proxy.username" 
            + " - foundation.content.proxy.password"),
    
    /** 501 */
    CONTENT_DESTINATION_NOT_VALID("501",
            "Invalid url configured for content host. {}", 
            "Configure the property: foundation.content.proxy.destination to be a valid host"),
    
    /** 502 */
    HIBERNATE_EX_LINKED_WIDGETS("502",
            "Hibernate exception occurred while getting widgets with links in portal {}, cause: {}",
            "Check Log"),
            
    /** 503 */
    ACL_DATA_ACCESS_EX_LINKED_WIDGETS("503",
            "ACL data access exception occurred while getting widgets with links in portal {}, cause: {}",
            "Check log"),        
            
    /** 504 */
    TRANSACTION_EX_LINKED_WIDGETS("504",
            "Transaction exception occurred while getting widgets with links in portal {}, cause: {}",
            "Check log");  
    
    // Member variables
    /** The error id number */ 
    private String id;
    /** The error message */
    private String message;
    /** The action to take for this error */
    private String action;
    /** The log event severity level */
    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.ERROR;
    /** Suffix appended to every versioning event id */
    private static final String SUFFIX = "VER";
    
    /**
     * Creates an error logging event.
     * 
     * @param pId       the event code, to which the versioning suffix is appended.
     * @param pMessage
     * @param pAction
     */
    ErrorLogEvents(String pId, String pMessage, String pAction) {
        // Every id ends in the shared suffix, so "006" is logged as "006VER". Ids here overlap
        // with WarnLogEvents; the level is what tells them apart.
        this.id = pId + SUFFIX;
        message = pMessage;
        action = pAction;
    }
    
    /** 
     * Returns the unique id of this exception code. 
     */
    @Override
    public String getId() {
        // Always carries the suffix added in the constructor, never the bare code.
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
        // Fixed at ERROR for every constant in this enum.
        return level;
    }
}
