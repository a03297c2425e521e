/*
 * Catalogue of ERROR-level log events, each a constant that carries a numeric code, a message
 * template whose {} placeholders the logger fills from its parameters in order, and a suggested
 * action. The constructor turns the code into an id by appending the UTI suffix, so
 * NO_ITEM_FOUND_FOR_VERSIONING reports id 001UTI. The constants can be handed with their arguments
 * to a StrictLogger, or to ControllerExceptionLogger.handle, which logs them only for Hibernate,
 * transaction or ACL data access exceptions.
 */
package com.galdalor.portal.manager.versioning;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

public enum ErrorLogEvents implements ErrorLogEvent {

    /**
     * This template and the next four end in (Deprecated) as plain message text, so the marker
     * shows in the log output but has no effect at compile time.
     */
    NO_ITEM_FOUND_FOR_VERSIONING("001", "No item found for versioning [{}] (Deprecated)", "Check error log for root cause"),
    VERSIONING_FAILED("002", "Versioning failed [{}] (Deprecated)", "Check error log for root cause"),
    DOCUMENT_NOT_FOUND("003", "The document at path [{}] could not be found (Deprecated)", "Check error log for root cause"),
    RESTORE_RUNTIME_ERROR("004", "RuntimeException in restore (Deprecated)", "Check error log for root cause"),
    RIGHTS_NOT_FOUND("005", "Rights not found for itemName [{}] (Deprecated)", "Check error log for root cause"),
    UI_EDITING_OPTS_READERROR("006", "I/O Exception reading UI editing options from {}", "Check error log for root cause"),

    // Database exception logging
    CTRL_DB_EX_SWAPPING_MASTERPAGE("007", "Database exception swapping master page of page {} in portal {} to {}, cause :{}",
        "Check database and database connection"),
    /**
     * Database templates put the cause last, so arguments must be given in template order; for
     * SWAPPING_MASTERPAGE above, (page, portal, target, cause) fills its four placeholders in
     * turn.
     */
    CTRL_DB_EX_CONVERTING_TO_TARGETING("008", "Database exception converting page {} in portal {} to targeting page, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_CONVERTING_TO_REGULAR("009", "Database exception converting page {} in portal {} to regular page, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_GET_RIGHTS_LINK("010", "Database exception while getting rights for link  {} in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_UPDATE_RIGHTS_LINK("011", "Database exception while updating rights for link  {} in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_DUPLICATING_PAGE("012", "Database exception while duplicating page {} in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_GET_LINKS("013", "Database exception while getting links in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_UPDATE_LINK("014", "Database exception while updating link {} in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_DELETE_LINK("015", "Database exception while deleting link {} in portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_UPDATE_RIGHTS_FOR_PORTAL("016", "Database exception while updating rights for portal {}, cause :{}",
        "Check database and database connection"),
    CTRL_DB_EX_COPY_ITEM_TREE("017", "Database exception while copying source item {} to target item {} in portal {}, cause :{}",
        "Check database and database connection"),
    /**
     * Unlike the constants whose text merely says Deprecated, this one carries the annotation, so
     * the compiler warns at each use.
     */
    @Deprecated
    CTRL_DB_EX_ADD_MASTER_PAGE_SUPPORT("018",
        "Database exception while adding master page support to portal {}, cause :{}",
        "Check database and database connection"),
    /**
     * Takes four arguments in order: page uuid, version, portal and cause.
     */
    CTRL_DB_EX_PREVIEW_GET_PAGE_VERSION("019",
        "Database exception while getting page uuid {} at version {} in portal {}, cause :{} (Deprecated)",
        "Check database and database connection"),
    CTRL_DB_EX_PREVIEW_GET_LINK_VERSION("020",
        "Database exception while getting link uuid {} at version {} in portal {}, cause :{} (Deprecated)",
        "Check database and database connection"),
    CTRL_DB_EX_SEARCH_LINKS("021",
        "Database exception while getting searching links  with search term: [{}] in portal {}, cause :{}",
        "Check database and database connection"),
    /**
     * The reset events use the general root-cause action instead of the database one, though their
     * templates follow the same item, portal, cause order.
     */
    CTRL_EX_REGULAR_PAGE_RESET_TO_DEFAULT("022", "Exception resetting regular page {} in portal {}, cause :{}",
        "Check error log for root cause"),
    CTRL_EX_REGULAR_CONTAINER_RESET_TO_DEFAULT("023", "Exception resetting regular container {} in portal {}, cause :{}",
        "Check error log for root cause"),
    CTRL_EX_REGULAR_WIDGET_RESET_TO_DEFAULT("024", "Exception resetting regular widget {} in portal {}, cause :{}",
        "Check error log for root cause"),
    CTRL_DB_EX_DELETE_MASTER_PAGE("025", "Database exception while deleting master page {} in portal {}, cause :{}",
            "Check error log for root cause");


    /**
     * Set once per constant by the constructor and read through the getters below.
     */
    private String id;
    private String message;
    private String action;
    /**
     * Every constant has the same ERROR level, so the level is not a constructor argument.
     */
    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.ERROR;
    /**
     * An enum constructor may read a static field only when that field is a compile-time constant;
     * this literal qualifies, so the constructor can use it even though static fields are
     * initialised after the constants.
     */
    private static final String SUFFIX = "UTI";

    private ErrorLogEvents(String pId, String pMessage, String pAction) {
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
