/*
 * Holds the business layer's catalog of log events: an outer enum with no constants of its own,
 * plus nested WARN and ERROR enums whose constants each pair a numeric id with a message template
 * and a recommended action. Every constructor appends SUFFIX to the id it receives, so the number
 * given to a constant is never the id that getId returns. The nested enums read the outer enum's
 * CHECK_* texts as their actions and take their level from a fixed getLevel rather than a field.
 * Consumers reach a constant only through the interface getters, so changing a constant's text
 * changes what they report.
 */
package com.galdalor.portal.foundation.business.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Implements the general ILogEvent contract with the level kept per constant in a field, unlike
 * the nested enums. Because no constants are declared here, the class mainly works as the
 * enclosing holder of the shared action texts and SUFFIX that both nested enums read.
 */
public enum LogEvents implements ILogEvent {

    // NO LONGER TO BE USED. Switch to the nested classes instead.

    ;

    /**
     * Shared recommended-action texts, passed as the action argument by most constants below. They
     * are compile-time constant strings, so the nested enums' constant initializers get the values
     * inlined and do not depend on when the outer enum is initialized.
     */
    private static final String CHECK_DATA = "Check Data";
    private static final String CHECK_SECURITY = "Check Security";
    private static final String CHECK_CACHE_CONFIG = "Check Cache Configuration";
    private static final String CHECK_PARAMETER = "Check Parameter";
    private static final String CHECK_MODEL = "Check Model";

    // Inner fields
    private String id;
    /**
     * Message template; each {} is a slot for a value, and the number of slots differs from one
     * constant to another.
     */
    private String message;
    private String action;
    /**
     * The only source of getLevel in this enum, whereas WARN and ERROR return a fixed level
     * instead of storing one.
     */
    private LogLevel level;

    // internal component
    private static final String SUFFIX = "BUS";

    /**
     * Stores the id with SUFFIX appended, so "9999" is held as "9999BUS". The message, action and
     * level are kept exactly as given; nothing here checks them for null, blank or duplicate
     * values.
     */
    LogEvents(String pId, String pMessage, String pAction, LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    /**
     * Returns the suffixed form built by the constructor, not the bare number.
     */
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
        // Returns whatever level the constructor received, including null if null was passed.
        return level;
    }

    // DOCUMENTING FORMAT
    //
    // {My Event}({My ID}, {My Message}, {My Action}, {My Level}),
    //         - Description: {Description}
    //         - Example: {My Event of level WARN} occurred when blablabla.
    // where
    //       {My Event} is the event identifier.
    //       {My ID} identifies the event number.
    //       {My Message} is the message in String format.
    //       {My Action} is The recommended action to prevent/troubleshoost this issue.
    //       {My Level} is an enumeration containing all log levels (DEBUG, INFO, WARN, ERROR)
    //       {Description} is the generic description of the exception.
    //       {Example} is a description of a situation in which the exception can occur. Dependent on case.
    // -------------------------------------------------------------------------------------------------
    // AN EXAMPLE
    //
    //            MY_EVENT_EXAMPLE("9999", "This is an example of the {} message!", "Here, you can")
    //
    //     - Description: The purpose of this example is to explain documenting format.
    //     - Example: Event MY_EVENT_EXAMPLE is being logged when bla bla to prevent this message the
    //                administrator must do the something.
    //
    //  This message should be documented as follows:
    //
    //  - Event: MY_EVENT_EXAMPLE - WARN
    //    IDs: 9999
    //    Message: This is an example of the {} message!
    //    Description: The purpose of this example is to explain documenting format.
    //    Recommendation: Here, you can
    //    Example: Event MY_EVENT_EXAMPLE is being logged when bla bla to prevent this message the
    //             administrator must do the something.


    // WARNING LEVEL MESSAGES.
    // Last ID is: 595
    public enum WARN implements WarnLogEvent {
        /**
         * Stored id becomes "500BUS". WARN numbers start at 500 and ERROR numbers stop at 40, so
         * the suffixed ids of the two enums cannot collide.
         */
        FOUNDATION_CACHE_PROVIDER_NO_CACHE("500", "No cache named {} found in configuration, adding cache "
                                                  + "with default cache values.", CHECK_CACHE_CONFIG),
        URL_TO_LINK_CACHE_NO_CACHE("501", "No cache definition '{}' found, adding cache with default values.",
                CHECK_CACHE_CONFIG),
        /**
         * Two slots in order: the accessed target, then the exception message.
         */
        URL_TO_LINK_CACHE_EXCEPTION("502", "Exception during accessing to {}. Exception message is: {}",
                CHECK_CACHE_CONFIG),
        PUBLISHING_AROUND_UNEXPECTED_TYPE("503",
                "Expected return type of createPublicationSet is PublicationSet, but found: {}",
                CHECK_DATA),
        IMPORTER_NO_PORTALS("504", "Import did not import any portals.",
                CHECK_MODEL),
        /**
         * The import outcome events come in pairs for each item kind, a success event and an
         * IMPORTER_NO_ event, e.g. 505 for groups imported and 506 for none. Both halves of each
         * pair log at warn level because getLevel is fixed for this enum.
         */
        IMPORTED_GROUPS_FROM_FILE("505", "Groups have been imported.", CHECK_MODEL),
        IMPORTER_NO_GROUPS_IMPORTED_FROM_FILE("506", "No groups imported.", CHECK_MODEL),
        IMPORTED_USERS("507", "Users have been imported.", CHECK_MODEL),
        IMPORTER_NO_USERS_IMPORTED("508", "No users imported.", CHECK_MODEL),
        IMPORTED_ITEMS_TEMPLATE("509", "Server templates have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_TEMPLATE("510", "No server templates imported.", CHECK_MODEL),
        IMPORTED_ITEMS_CATALOG("511", "Portal catalogs have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_CATALOG("512", "No portal catalogs imported.", CHECK_MODEL),
        IMPORTED_ITEMS_SERVER_CATALOG("513", "Server catalogs have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_SERVER_CATALOG("514", "No server catalogs imported.", CHECK_MODEL),
        IMPORTED_ITEMS_CONTAINERS("515", "Server containers have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_CONTAINERS("516", "No server containers imported.",
                CHECK_MODEL),
        IMPORTED_ITEMS_WIDGETS("517", "Server widgets have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_WIDGETS("518", "No server widgets imported.", CHECK_MODEL),
        /**
         * Same message text as 520 but with CHECK_MODEL as its action instead of CHECK_DATA, so in
         * the output only 519BUS versus 520BUS shows which of the two constants was logged.
         */
        IMPORTER_GROUP_ALREADY_EXISTS_GET("519", "Group {} already exists. Skipped for import.",
                CHECK_MODEL),
        IMPORTER_GROUP_ALREADY_EXISTS_CREATE("520", "Group {} already exists. Skipped for import.",
                CHECK_DATA),
        IMPORTER_USER_ALREADY_EXISTS_GET("521", "User {} already exists. Skipped for import.", CHECK_DATA),
        IMPORTER_USER_ALREADY_EXISTS_CREATE("522", "User {} already exists. Skipped for import.",
                CHECK_DATA),
        IMPORTER_PORTAL_FOUND_OVERRIDDEN("523", "Portal {} exists. Runtime.mode: override, so delete the portal "
                                                + "first.", CHECK_DATA),
        IMPORTER_PORTAL_FOUND_SKIPPED("524", "A portal {} is found and not overridden, so it will not be imported.",
                CHECK_DATA),
        IMPORTER_NO_ITEMS_FOUND("525", "No items found for type {}.", CHECK_DATA),
        IMPORTER_SERVER_ITEM_ALREADY_EXISTS("526", "Server item {} already exists and will not be "
                                                   + "imported.",
                CHECK_DATA),
        WIDGET_IMPORT_FAILED("527", "Widget import failed. Exception message is: {}.", CHECK_DATA),
        CATALOG_EMPTY_LIST("528", "Empty list provided for catalog.", CHECK_DATA),
        /**
         * 529, 530, 533 and 534 share one message text, so the id is the only thing in the output
         * that separates them.
         */
        DELIGATING_BUSINESS_UNKNOWN_OBJECT("529", "Undefined object type for Portalfoundation: Object {}.",
                CHECK_MODEL),
        ASSIGN_DEFINITION_HANDLER_UNKNOWN_OBJECT("530",
                "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
        PUBLISHING_NO_CONTEXT_FOUND("531", "No context with name {} was found.", CHECK_DATA),
        PUBLISHING_RESULT_WARN("532", "Publish Result Log, message: {}", CHECK_DATA),
        CATALOG_DELIGATING_BUSINESS_UNKNOWN_OBJECT("533",
                "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
        CATALOG_ASSIGN_DEFINITION_HANDLER_UNKNOWN_OBJECT("534",
                "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
        TRANSFORMER_BLANK_LEADING_OBJECT("535", "Working with blank leading object.", CHECK_MODEL),
        HANDLER_ITEM_NOT_FOUND("536", "Item not found with contextItemName {}, name {}", CHECK_DATA),
        HANDLER_ITEM_ALREADY_EXISTS("537", "An item with the given name already exists: {} "
                                           + "for context: {}",
                CHECK_DATA),
        HANDLER_ITEM_NOT_FOUND_OF_TYPE("538", "Item not found with name {} of type {}", CHECK_MODEL),
        /**
         * Three slots in order: the parent name, the item, then the context.
         */
        HANDLER_PARENT_NOT_FOUND("539", "The parent {} specified in item {} in context {}, cannot be found",
                CHECK_DATA),
        HANDLER_TEMPLATE_NOT_FOUND("540",
                "No Template found for the TEMPLATE_PROPERTY: {} set for the item {} of the type {}",
                CHECK_MODEL),
        /**
         * First of five state-validation events, 541 to 545, each with two slots: the item, then
         * the detailed message. Of the five, only 544 uses CHECK_SECURITY as its action; the
         * others use CHECK_DATA.
         */
        STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEPLOYED("541",
                "Server catalog items can only extend from server catalog items. Item that caused this exception: {} "
                + "and detailed exception message is: {}", CHECK_DATA),
        STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_ASSIGNED("542",
                "Portal catalog items can only extend from either portal catalog or server catalog items. "
                + "Item that caused this exception is: {} and detailed exception message is: {}", CHECK_DATA),
        STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_INSTANTIATED("543",
                "Portal items can only extend from portal catalog items. Item that caused this exception is: {} "
                + "and detailed exception message is: {}", CHECK_DATA),
        STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_PERSONALIZED("544",
                "State of extended item is not valid for personalization. "
                + "Item that caused this exception is: {} and detailed message is: {}", CHECK_SECURITY),
        STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEFINED("545",
                "State of extended item is not valid for personalization (DEFINED item). "
                + "Item that caused this exception is: {} and detailed message is: {}", CHECK_DATA),
        ITEM_PARENT_ERROR("546", "Item {} cannot have parent and be in server scope",
                CHECK_DATA),
        USER_NOT_ALLOWED_TO_CUSTOMIZE("547",
                "User is not allowed to customize server scoped items. "
                + "ContextItemName: {} and itemName: {}.", CHECK_SECURITY),
        CONTAINER_DEFINITION_CYCLIC_PARENT_FOUND("548", "Cyclic parent detected. "
                                                        + "ContextItemName: {} and itemName: {}.",
                CHECK_DATA),
        CONTAINER_DEFINITION_PARENT_TYPE_MISMATCH("549",
                "Parent Item of catalog container must be of type PAGE or CONTAINER. "
                + "ContextItemName: {} and itemName: {}", CHECK_DATA),
        CONTAINER_DEFINITION_PARENT_ITEM_NOT_FOUND("550",
                "Parent item named {} is not found for container named {}.",
                CHECK_DATA),
        CONTAINER_DEFINITION_CHILD_HIERARCHY_VIOLATED("551",
                "Child hierarchy structure violated - Container {} can only have another Container or "
                + "Widget as a child but an item of type {} was attempted to be added as a child.",
                CHECK_MODEL),
        CONTAINER_INSTANCE_PARENT_TYPE_MISMATCH("552",
                "Parent Item of container instance is missing. "
                + "ContextItemName: {} and itemName: {}", CHECK_DATA),
        @Deprecated INCLUDE_CHILD_HIERARCHY_VIOLATED("553",
                "Child hierarchy structure violated - an Include cannot have child items "
                + "[contextName: {}, IncludeName:{}]",
                CHECK_MODEL),


        @Deprecated INCLUDE_INSTANCE_PARENT_TYPE_MISMATCH("554", "Parent Item of [{}-{}] must be of type PAGE or CONTAINER",
                CHECK_DATA),
        LINK_CHILD_HIERARCHY_VIOLATED("555",
                "Child hierarchy structure violated - a Link can only have a Link as a child. "
                + "[contextName: {}, LinkName:{}]",
                CHECK_DATA),
        LINK_INSTANCE_SHOULD_HAVE_PARENT("556",
                "Link instances must have a link as their parent. ContextItemName: {} and linkName: {}",
                CHECK_MODEL),
        PAGE_CHILD_HIERARCHY_VIOLATED("557",
                "Child hierarchy structure violated. A page can only have a Container"
                + "or Widget as a child. ContextItemName: {} and pageName: {}", CHECK_MODEL),
        PAGE_INSTANCE_SHOULD_HAVE_PARENT("558",
                "Page instances must have a parent. ContextItemName: {} and pageName: {}", CHECK_MODEL),
        FOUNDATION_HANDLER_UNKNOWN_OBJECT("559",
                "Undefined object type for Portalfoundation: Object {}",
                CHECK_MODEL),
        PORTAL_CHILD_HIERARCHY_VIOLATED("560",
                "Child hierarchy structure violated - a Portal can only have a Page as a child. "
                + "(portal: {}, child: {})", CHECK_DATA),
        WIDGET_CHILD_HIERARCHY_VIOLATED("561",
                "Child hierarchy structure violated - a Widget cannot have child items "
                + "[contextName: {}, WidgetName:{}]", CHECK_MODEL),
        WIDGET_INSTANCE_PARENT_TYPE_MISMATCH("562",
                "Parent Item of [{}-{}] must be of type PAGE or CONTAINER",
                CHECK_MODEL),
        GENERIC_BUSINESS_SERVICE_ITEM_NOT_FOUND_OF_TYPE("563", "Item not found with name {} of type {}",
                CHECK_DATA),
        /**
         * Two slots: the property value that failed to parse, then the value used instead.
         */
        LINK_BUSINESS_SERVICE_NUMBER_FORMAT_EXCEPTION("564",
                "Link service throttle value could not be set. Value in the application "
                + "properties was {} which could not be parsed as Integer. Defaulting to {}",
                CHECK_DATA),
        LINK_BUSINESS_TYPE_MISMUCH("565",
                "SecuritySameAsParent property should be of type 'Boolean'. Link: {}, property: {}",
                CHECK_DATA),
        PROPERTY_TO_SECURE_NOT_FOUND("566",
                "Cannot secure unknown property {} for Item {}",
                CHECK_DATA),
        UPDATE_PERMISSIONS_NOT_ALLOWED("567",
                "Not allowed to update permissions, message: {}",
                CHECK_DATA),
        /**
         * Two constants share these lines. 568 has no slot, while 569 takes the contextItemName,
         * then the itemName.
         */
        SECURITY_HELPER_UPDATE_PERMISSIONS_NOT_ALLOWED("568",
                "Not allowed to update permissions",
                CHECK_DATA), SECURITY_HElPER_PARENT_NOT_FOUND("569",
                "The parent of the item, with the given name does not exist in the context: "
                + "ContextItemName: {} and itemName: {}",
                CHECK_DATA),
        TAG_NOT_FOUND("570", "Tag not found with contextItemName: {} and name: {} and type: {}", CHECK_DATA),
        USERNAME_EMPTY("571", "A user with empty username cannot be created", CHECK_DATA),
        PASSWORD_LENGTH("572", "A password should have at least {} characters.", CHECK_DATA),
        USERNAME_WITHOUT_GROUP("573", "User without groups can not be enabled", CHECK_DATA),
        USERNAME_DUPLICATE("574", "The username {} already exists", CHECK_DATA),
        USER_RENAME_ATTEMPT("575", "Username cannot be changed for {}!", CHECK_DATA),
        FAILED_TO_PARSE_STATE("576", "Failed to parse state {}", CHECK_DATA),
        IMPORTER_PORTAL_ITEM_ALREADY_EXISTS("577",
                "Portal item {} on portal {} already exists and will not be imported.",
                CHECK_DATA),
        /**
         * Passes a full sentence as the action instead of a shared CHECK_* text; the constructor
         * accepts any String there.
         */
        ERROR_HANDLING_CACHE_EVENT("578",
                "An error occurred while handling cache event for key [{}]: {}",
                "Check logs for error cause and check for recurrence; internal data structures have not been cleaned up."),
        FAILED_TO_RESOLVE_DOCUMENT("579",
                "Unable to resolve CMIS document for reference {}: {}",
                CHECK_DATA),
        FAILED_TO_RESOLVE_DOCUMENT_PROPERTIES("580",
                "Error resolving document properties for CMIS Document: {}",
                CHECK_DATA),
        ERROR_IN_EXCLUDE_PATTERN("581",
                "Regular expression compile failed for exclude: '{}', ignoring pattern",
                "Check the listed regular expression for errors."),
        PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED("582",
                "A user attempted to publish an item of type {}",
                "A user may be attempting to circumvent the gui"),
        CONTENTTYPE_CHILD_HIERARCHY_VIOLATED("583",
                "Child hierarchy structure violated - a ContentType cannot have child items "
                + "[contextName: {}, ContentTypeName:{}]",
                CHECK_MODEL),
        CONTENTTYPE_IMPORT_FAILED("584", "ContentType import failed. Exception message is: {}.", CHECK_DATA),
        BROKEN_CHAIN_TO_PARENT("585", "Unable to determine if link is to master for {}:{}",
                "Verify parentItemName relationships for item"),
        CONTENT_REPOSITORY_CHILD_NOT_ALLOWED("586",
                "Child hierarchy structure violated - a ContentRepository can not have child items of type {}",
                CHECK_DATA),
        CONTENT_REFERENCE_NOT_RESOLVED("587",
                "Could not find document from content reference: {}",
                "Check that the referenced document exists in content services"),
        HANDLER_BEAN_NOT_FOUND("588",
                "Handler named {} not found for class {}",
                CHECK_DATA),
        INVALID_CONTENT_REFERENCE_SCHEME("589",
                "Invalid Content reference {}. Will not be resolved",
                CHECK_DATA),
        /**
         * Same message text as 589, so only 590BUS versus 589BUS distinguishes the two in the
         * output.
         */
        INVALID_CONTENT_REFERENCE_ID("590",
                "Invalid Content reference {}. Will not be resolved",
                CHECK_DATA),
        CONTEXTITEMNAME_NOT_SET_FOR_REFERNCE("591",
                "No contextItemName set in g:include for contentReference: {}",
                "Verify that the g:include sets the contextItemName"),
        EXTENDED_NOT_FOUND_FOR_DELTA("592", "Extended item named {} not found for item {}",
                CHECK_DATA),
        IMPORTED_ITEMS_MASTER_PAGES("593", "Server master pages have been imported.", CHECK_MODEL),
        IMPORTER_NO_ITEMS_IMPORTED_MASTER_PAGES("594", "No server master pages imported.",
                CHECK_MODEL),
        CONTEXTITEMNAME_NOT_SET_FOR_REPO_ID("595", "No contextItemName set in g:include for repositoryId: {}",
                "Verify that the g:include sets the contextItemName"),
        /**
         * The list ends with a comma before this lone semicolon, so a new constant can be added
         * above it without editing the previous line. The next number to use follows the last-ID
         * note above the enum.
         */
        ;

        // Inner fields
        private final String id;
        /**
         * These fields are final, unlike the outer enum's, so each constant's texts are fixed once
         * the enum initializes.
         */
        private final String message;
        private final String action;

        /**
         * Takes no level, because getLevel supplies it. The id gets SUFFIX appended, so "595" is
         * stored as "595BUS".
         */
        WARN(String pId, String pMessage, String pAction) {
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

        /**
         * Fixed for every constant, so no constant here can log at another level; an event needing
         * error level belongs in the ERROR enum.
         */
        @Override
        public LogLevel getLevel() {
            return LogLevel.WARN;
        }

    }

    // ERROR LEVEL MESSAGES.
    // Last ID is: 40
    public enum ERROR implements ErrorLogEvent {



        /**
         * ERROR ids are small numbers with gaps: 5, 18, 19, 21 and 33 are absent. The numbering is
         * therefore not a dense index. This constant's stored id is "1BUS".
         */
        NOT_AUDITABLE_MULTIAUDITABLE_EVENT("1",
                "{} is not Auditable or MultiAuditable event. Event handling skipped.",
                CHECK_MODEL),
        /**
         * Three slots in order: the event handler, the event, then the exception message.
         */
        ASYNCRONOUS_EVENT_PROCESSING_FAILED("2",
                "Asynchronous event processing failed with Exception!. EventHandler: {}, "
                        + "Event: {}. Exception message is: {}",
                CHECK_MODEL),
        /**
         * Same message text and action as 4; only 3BUS versus 4BUS tells them apart in the output.
         */
        DISPATCHING_ERROR_ITEM_REF("3",
                "Exception occurred during event dispatching. Exception details: {}.",
                CHECK_PARAMETER),
        DISPATCHING_ERROR_ITEM_REF_UUID_LIST("4",
                "Exception occurred during event dispatching. Exception details: {}.",
                CHECK_PARAMETER),
        IMPORTER_FILE_READ_ERROR_READ("6", "Error reading the import file {}",
                CHECK_DATA),
        IMPORTER_FILE_READ_ERROR_EXTRACT_SERVICE("7", "Error reading the import file {}",
                CHECK_DATA),
        IMPORTER_PORTAL_NAME_IS_EMPTY("8", "An ImportPortal definition does not have a name.",
                CHECK_DATA),
        IMPORTER_SERVICE_NOT_FOUND("9", "BusinessService for {} cannot be returned.",
                CHECK_DATA),
        PUBLISHING_TARGET_PORTAL_NOT_FOUND("10", "Target Portal '{}' does not exist",
                CHECK_DATA),
        /**
         * Two constants share these lines. 11 takes two values (the item and the exception
         * message), while 12 takes three (contextItemName, itemName and the exception message).
         */
        PUBLISHING_TARGET_DURING_TRANSFORMATION("11",
                "Error during transformation of {}. Exception message is: {}",
                CHECK_DATA), PUBLISHING_SECURITY_RIGHT_UPDATE_FAILURE("12",
                "Item for which the security would be updated, could not be found."
                + "ContextItemName: {}, itemName: {} and exception message: {}",
                CHECK_DATA),
        PUBLISHING_PUBLISH_UNEXPECTED_EXCEPTION("13",
                "Unexpected Exception, message: {}",
                CHECK_DATA),
        PUBLISHING_UNPUBLISH_UNEXPECTED_EXCEPTION("14",
                "Unexpected Exception, message: {}",
                CHECK_DATA),
        PUBLISHING_RESULT_ERROR("15", "Publish Result, message: {}", CHECK_DATA),
        WIDGET_PREFERENCES_FILE_READ_ERROR("16", "Error reading in the file {}",
                CHECK_DATA),
        PERMISSION_EVALUATOR_NOT_ITEM_INSTANCE("17", "Not an Item instance "
                                                     + "checkUserItemPermission(targetDomainObject) {} ",
                CHECK_DATA),
        /**
         * The name also exists in WARN as 540. LogEvents.WARN.HANDLER_TEMPLATE_NOT_FOUND and
         * LogEvents.ERROR.HANDLER_TEMPLATE_NOT_FOUND are distinct constants with different ids,
         * slot counts (three versus two) and actions, so the qualifying enum decides which one is
         * logged.
         */
        HANDLER_TEMPLATE_NOT_FOUND("20", "Template named {} for the item type {} is not found.",
                CHECK_DATA),
        LINK_DEFINITION_INVALID_SECTION_NAME("22", "Section name, '{}', contains reserved name.",
                CHECK_MODEL),
        @Deprecated GENERIC_BUSINESS_SERVICE_MISSING_ITEM_DEPENDENCY("23",
                "ItemHandler for item with contextItemName: {}, itemName: {}, itemType: {} "
                        + "and uuid: {} could not be found. Publishing failed.",
                CHECK_MODEL),
        GENERIC_BUSINESS_SERVICE_UNEXPECTED_EXCEPTION("24",
                "Unexpected exception of type: {}. Message: {}. Cause: {}.",
                CHECK_MODEL),
        ITEM_HELPER_ITEM_INSTANTIATION_EXCEPTION("25",
                "Cannot create a new instance of class: {}. Exception message is: {}",
                CHECK_MODEL),
        ITEM_HELPER_ILLEGAL_ACCESS_EXCEPTION("26",
                "Illegal access exception when creating an instance of class {}. "
                        + "Exception message is: {}",
                CHECK_SECURITY),
        LINK_BUSINESS_SERVICE_UNIQUE_OBJECT("27", "Object has to be unique.",
                CHECK_SECURITY),
        USER_ATTEMPTING_TO_DELETE_PORTAL("28", "User cannot delete the portal {}", CHECK_SECURITY),
        @Deprecated PORTAL_BUSINESS_SERVICE_MISSING_ITEM_DEPENDENCY("29",
                "ItemHandler for portal: {} could not be found. Publishing failed.",
                CHECK_MODEL),
        /**
         * Same message text as 31; only 30BUS versus 31BUS distinguishes them.
         */
        SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION("30",
                "Security information not found for a property definition! Exception message is: {}",
                CHECK_SECURITY),
        SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION_READONLY("31",
                "Security information not found for a property definition! Exception message is: {}",
                CHECK_SECURITY),
        GLOBAL_MODEL_TRANSFORMATION_ITEM_NOT_FOUND("32",
                "Item not found with contextItemName: {} and itemName: {}",
                CHECK_DATA),
        PUBLISHING_TARGET_DURING_CATALOG_TRANSFORMATION("34",
                "Error during transformation of {}. Exception message is: {}",
                CHECK_DATA),
        /**
         * Uses a literal action text rather than one of the CHECK_* constants.
         */
        URLLEVEL_CACHE_RETRIEVAL_FAILED("35", "Failed to retrieve cache [{}], event handler not registered",
                "Check the log for more information"),
        REMOTE_DISPATCH_FAILED("36", "Failed to dispatch event remotely. Exception message is: {}",
                CHECK_DATA),
        PORTAL_CONTENT_REPO_NOT_FOUND("37", "content repository for portal '{}' does not exist, "
                                            + "cannot add content type to portal catalog", CHECK_MODEL),
        ORDER_MUST_BE_DOUBLE("38", "Order property for {} must be of type double, was {}", CHECK_MODEL),
        IO_ERROR_DURING_EXPORT("39", "Unable to create directory for export", "Check file system permissions"),
        /**
         * The last constant ends with a semicolon rather than a comma, so adding another after it
         * means changing this line. The action is built from two concatenated literals.
         */
        EXTENDED_ITEM_NAME_NOT_PROVIDED("40", "No extendedItemName for item {} of type {}",
                "All items not in the Enterprise Catalog must extend from an item in "
                        + "the Enterprise or Portal catalog");

        // Inner fields
        private final String id;
        /**
         * Final like WARN's fields. The level is not stored but returned by getLevel.
         */
        private final String message;
        private final String action;

        /**
         * Built the same way as WARN: SUFFIX is appended to the id, so "40" becomes "40BUS".
         * Message and action are stored unchanged.
         */
        ERROR(String pId, String pMessage, String pAction) {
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
        public LogLevel getLevel() {
            // Fixed ERROR for every constant in this enum, so per-constant levels are not possible
            // here.
            return LogLevel.ERROR;
        }



    }

}
