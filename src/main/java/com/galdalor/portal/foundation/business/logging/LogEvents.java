/*
 * Catalogues the business layer's log events as enum constants, each pairing a numeric code, a
 * message template with {} markers and an advisory action text. Warnings live in the nested WARN
 * enum under codes 500 to 600, and errors in the nested ERROR enum under codes between 1 and 53.
 * Each constructor appends the shared SUFFIX, so a code such as "504" is exposed as "504BUS". The
 * outer enum declares no constants and holds the shared action texts and suffix that both nested
 * enums read. The nested enums store no severity per constant: each getLevel returns one fixed
 * level for its whole enum.
 */
package com.galdalor.portal.foundation.business.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * No instance of this outer type exists, so callers reach events as LogEvents.WARN.X or
 * LogEvents.ERROR.X. Because each nested enum is its own namespace, the same constant name, such
 * as HANDLER_TEMPLATE_NOT_FOUND, can appear in both without clashing.
 */
public enum LogEvents implements ILogEvent {
  /**
   * The lone semicolon ends an empty constant list; Java requires it before any field, constructor
   * or member type may follow in an enum body.
   */
  ;

  /**
   * The action texts are static final String literals and therefore compile-time constants. The
   * nested enum constants can pass them as constructor arguments because the compiler inlines
   * them, so no dependency on the outer enum's class initialization order arises.
   */
  private static final String CHECK_DATA = "Check Data";
  /**
   * Paired with permission and personalization problems, such as warnings 544 and 547 and errors
   * 26 to 28, 30 and 31.
   */
  private static final String CHECK_SECURITY = "Check Security";
  /**
   * Paired with cache lookups that fell back to defaults or failed: warning codes 500, 501, 502
   * and 596.
   */
  private static final String CHECK_CACHE_CONFIG = "Check Cache Configuration";
  /**
   * Only the dispatching errors 3 and 4 use this text.
   */
  private static final String CHECK_PARAMETER = "Check Parameter";
  /**
   * Editing this constant does not change error 53's action, because that entry passes the same
   * words as its own literal instead of referencing this field.
   */
  private static final String CHECK_MODEL = "Check Model";

  /**
   * Assigned only in the constructor; together with the three fields below it backs the ILogEvent
   * getters of the outer type.
   */
  private String id;
  /**
   * Kept verbatim, so getMessage returns the template with its {} markers still unfilled;
   * substituting them is left to whoever formats the event.
   */
  private String message;
  /**
   * Advisory text for the operator, taken from one of the CHECK_ constants or a literal.
   */
  private String action;
  /**
   * Only the outer enum stores a level per constant; the nested enums hard-code theirs in getLevel
   * instead.
   */
  private LogLevel level;

  /**
   * This must stay a constant variable. An enum constructor may not read a static field of its own
   * enum unless that field is a compile-time constant, so the outer constructor's read of it
   * compiles only because this is a final String literal. Every id in both nested enums ends with
   * these letters, e.g. "532" becomes "532BUS".
   */
  private static final String SUFFIX = "BUS";

  /**
   * Enum constructors are implicitly private and run once per constant during class
   * initialization; with the empty constant list this one has no callers.
   */
  private LogEvents(String pId, String pMessage, String pAction, LogLevel pLevel) {
    // Stores the suffixed form rather than the raw code, so a code of "7" yields "7BUS". By Java
    // string concatenation, a null pId would yield "nullBUS" rather than throwing.
    this.id = pId + SUFFIX;
    this.message = pMessage;
    this.action = pAction;
    this.level = pLevel;
  }

  /**
   * Returns the suffixed id computed in the constructor, not the bare numeric code.
   */
  @Override
  public String getId() {

    // No formatting happens here; the value was fixed at construction.
    return id;
  }

  @Override
  public String getMessage() {

    // Returns the raw template, {} markers included.
    return message;
  }

  @Override
  public String getAction() {

    return action;
  }

  /**
   * Returns the stored level, unlike the nested enums, whose level is fixed for the whole type.
   */
  @Override
  public LogLevel getLevel() {

    return level;
  }

  /**
   * Warning events. Every constant passes a code, a message and an action, and all of them share
   * LogLevel.WARN through getLevel. ordinal() counts from zero in declaration order, so the entry
   * with code 500 has ordinal 0. getId exposes the suffixed code, not the ordinal, so reordering
   * constants changes ordinals but not the logged ids.
   */
  public enum WARN implements WarnLogEvent {

    // 500
    FOUNDATION_CACHE_PROVIDER_NO_CACHE(
        "500", "No cache named {} found in configuration, adding cache with default cache values.",
        CHECK_CACHE_CONFIG),
    // 501
    URL_TO_LINK_CACHE_NO_CACHE(
        "501", "No cache definition '{}' found, adding cache with default values.", CHECK_CACHE_CONFIG),
    // 502
    URL_TO_LINK_CACHE_EXCEPTION(
        "502", "Exception during accessing to {}. Exception message is: {}", CHECK_CACHE_CONFIG),
    // 503

    PUBLISHING_AROUND_UNEXPECTED_TYPE(
        "503", "Expected return type of createPublicationSet is PublicationSet, but found: {}", CHECK_DATA),
    // 504
    IMPORTER_NO_PORTALS(
        "504", "Import did not import any portals.", CHECK_MODEL),
    // 505
    IMPORTED_GROUPS_FROM_FILE(
        "505", "Groups have been imported.", CHECK_MODEL),
    // 506
    IMPORTER_NO_GROUPS_IMPORTED_FROM_FILE(
        "506", "No groups imported.", CHECK_MODEL),
    // 507
    IMPORTED_USERS(
        "507", "Users have been imported.", CHECK_MODEL),
    // 508
    IMPORTER_NO_USERS_IMPORTED(
        "508", "No users imported.", CHECK_MODEL),
    // 509
    IMPORTED_ITEMS_TEMPLATE(
        "509", "Server templates have been imported.", CHECK_MODEL),
    // 510
    IMPORTER_NO_ITEMS_IMPORTED_TEMPLATE(
        "510", "No server templates imported.", CHECK_MODEL),
    // 511
    IMPORTED_ITEMS_CATALOG(
        "511", "Portal catalogs have been imported.", CHECK_MODEL),
    // 512
    IMPORTER_NO_ITEMS_IMPORTED_CATALOG(
        "512", "No portal catalogs imported.", CHECK_MODEL),
    // 513
    IMPORTED_ITEMS_SERVER_CATALOG(
        "513", "Server catalogs have been imported.", CHECK_MODEL),
    // 514
    IMPORTER_NO_ITEMS_IMPORTED_SERVER_CATALOG(
        "514", "No server catalogs imported.", CHECK_MODEL),
    // 515
    IMPORTED_ITEMS_CONTAINERS(
        "515", "Server containers have been imported.", CHECK_MODEL),
    // 516
    IMPORTER_NO_ITEMS_IMPORTED_CONTAINERS(
        "516", "No server containers imported.", CHECK_MODEL),
    // 517
    IMPORTED_ITEMS_WIDGETS(
        "517", "Server widgets have been imported.", CHECK_MODEL),
    // 518
    IMPORTER_NO_ITEMS_IMPORTED_WIDGETS(
        "518", "No server widgets imported.", CHECK_MODEL),
    // 519
    IMPORTER_GROUP_ALREADY_EXISTS_GET(
        "519", "Group {} already exists. Skipped for import.", CHECK_MODEL),
    // 520
    IMPORTER_GROUP_ALREADY_EXISTS_CREATE(
        "520", "Group {} already exists. Skipped for import.", CHECK_DATA),
    // 521
    IMPORTER_USER_ALREADY_EXISTS_GET(
        "521", "User {} already exists. Skipped for import.", CHECK_DATA),
    // 522
    IMPORTER_USER_ALREADY_EXISTS_CREATE(
        "522", "User {} already exists. Skipped for import.", CHECK_DATA),
    // 523
    IMPORTER_PORTAL_FOUND_OVERRIDDEN(
        "523", "Portal {} exists. Runtime.mode: override, so delete the portal first.", CHECK_DATA),
    // 524
    IMPORTER_PORTAL_FOUND_SKIPPED(
        "524", "A portal {} is found and not overridden, so it will not be imported.", CHECK_DATA),
    // 525
    IMPORTER_NO_ITEMS_FOUND(
        "525", "No items found for type {}.", CHECK_DATA),
    // 526
    IMPORTER_SERVER_ITEM_ALREADY_EXISTS(
        "526", "Server item {} already exists and will not be imported.", CHECK_DATA),
    // 527
    WIDGET_IMPORT_FAILED(
        "527", "Widget import failed. Exception message is: {}.", CHECK_DATA),
    // 528
    CATALOG_EMPTY_LIST(
        "528", "Empty list provided for catalog.", CHECK_DATA),
    // 529
    DELIGATING_BUSINESS_UNKNOWN_OBJECT(
        "529", "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
    // 530
    ASSIGN_DEFINITION_HANDLER_UNKNOWN_OBJECT(
        "530", "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
    // 531
    PUBLISHING_NO_CONTEXT_FOUND(
        "531", "No context with name {} was found.", CHECK_DATA),
    // 532
    PUBLISHING_RESULT_WARN(
        "532", "Publish Result Log, message: {}", CHECK_DATA),
    // 533
    CATALOG_DELIGATING_BUSINESS_UNKNOWN_OBJECT(
        "533", "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
    // 534
    CATALOG_ASSIGN_DEFINITION_HANDLER_UNKNOWN_OBJECT(
        "534", "Undefined object type for Portalfoundation: Object {}.", CHECK_MODEL),
    // 535
    TRANSFORMER_BLANK_LEADING_OBJECT(
        "535", "Working with blank leading object.", CHECK_MODEL),
    // 536
    HANDLER_ITEM_NOT_FOUND(
        "536", "Item not found with contextItemName {}, name {}", CHECK_DATA),
    // 537
    HANDLER_ITEM_ALREADY_EXISTS(
        "537", "An item with the given name already exists: {} for context: {}", CHECK_DATA),
    // 538
    HANDLER_ITEM_NOT_FOUND_OF_TYPE(
        "538", "Item not found with name {} of type {}", CHECK_MODEL),
    // 539
    HANDLER_PARENT_NOT_FOUND(
        "539", "The parent {} specified in item {} in context {}, cannot be found", CHECK_DATA),
    // 540
    HANDLER_TEMPLATE_NOT_FOUND(
        "540", "No Template found for the TEMPLATE_PROPERTY: {} set for the item {} of the type {}",
        CHECK_MODEL),
    // 541
    STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEPLOYED(
        "541",
        "Server catalog items can only extend from server catalog items. Item that caused this exception:"
            + " {} and detailed exception message is: {}",
        CHECK_DATA),
    // 542
    STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_ASSIGNED(
        "542",
        "Portal catalog items can only extend from either portal catalog or server catalog items. Item that"
            + " caused this exception is: {} and detailed exception message is: {}",
        CHECK_DATA),
    // 543
    STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_INSTANTIATED(
        "543",
        "Portal items can only extend from portal catalog items. Item that caused this exception is: {} and"
            + " detailed exception message is: {}",
        CHECK_DATA),
    // 544
    STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_PERSONALIZED(
        "544",
        "State of extended item is not valid for personalization. Item that caused this exception is: {} and "
            + "detailed message is: {}",
        CHECK_SECURITY),
    // 545
    STATE_VALIDATION_OF_EXTENDED_ITEM_FAILED_FOR_DEFINED(
        "545",
        "State of extended item is not valid for personalization (DEFINED item). Item that caused this "
            + "exception is: {} and detailed message is: {}",
        CHECK_DATA),
    // 546
    ITEM_PARENT_ERROR(
        "546", "Item {} cannot have parent and be in server scope", CHECK_DATA),
    // 547
    USER_NOT_ALLOWED_TO_CUSTOMIZE(
        "547", "User is not allowed to customize server scoped items. ContextItemName: {} and itemName: {}.",
        CHECK_SECURITY),
    // 548
    CONTAINER_DEFINITION_CYCLIC_PARENT_FOUND(
        "548", "Cyclic parent detected. ContextItemName: {} and itemName: {}.", CHECK_DATA),

    // 549
    CONTAINER_DEFINITION_PARENT_TYPE_MISMATCH(
        "549",
        "Parent Item of catalog container must be of type PAGE or CONTAINER. ContextItemName: {} and itemName:"
            + " {}",
        CHECK_DATA),
    // 550
    CONTAINER_DEFINITION_PARENT_ITEM_NOT_FOUND(
        "550", "Parent item named {} is not found for container named {}.", CHECK_DATA),

    // 551
    CONTAINER_DEFINITION_CHILD_HIERARCHY_VIOLATED(
        "551",
        "Child hierarchy structure violated - Container {} can only have another Container or Widget as a "
            + "child but an item of type {} was attempted to be added as a child.",
        CHECK_MODEL),
    // 552
    CONTAINER_INSTANCE_PARENT_TYPE_MISMATCH(
        "552", "Parent Item of container instance is missing. ContextItemName: {} and itemName: {}", CHECK_DATA),

    // 553
    @Deprecated
    INCLUDE_CHILD_HIERARCHY_VIOLATED(
        "553", "Child hierarchy structure violated - an Include cannot have child items [contextName:"
        + " {}, IncludeName:{}]", CHECK_MODEL),
    // 554
    @Deprecated
    INCLUDE_INSTANCE_PARENT_TYPE_MISMATCH(
        "554", "Parent Item of [{}-{}] must be of type PAGE or CONTAINER", CHECK_DATA),
    // 555
    LINK_CHILD_HIERARCHY_VIOLATED(
        "555", "Child hierarchy structure violated - a Link can only have a Link as a child. [contextName:"
        + " {}, LinkName:{}]", CHECK_DATA),

    // 556
    LINK_INSTANCE_SHOULD_HAVE_PARENT(
        "556", "Link instances must have a link as their parent. ContextItemName: {} and linkName: {}",
        CHECK_MODEL),
    // 557
    PAGE_CHILD_HIERARCHY_VIOLATED(
        "557", "Child hierarchy structure violated. A page can only have a Container" + "or Widget as a "
        + "child. ContextItemName: {} and pageName: {}", CHECK_MODEL),
    // 558
    PAGE_INSTANCE_SHOULD_HAVE_PARENT(
        "558", "Page instances must have a parent. ContextItemName: {} and pageName: {}",
        CHECK_MODEL),
    // 559
    FOUNDATION_HANDLER_UNKNOWN_OBJECT(
        "559", "Undefined object type for Portalfoundation: Object {}", CHECK_MODEL),
    // 560
    PORTAL_CHILD_HIERARCHY_VIOLATED(
        "560", "Child hierarchy structure violated - a Portal can only have a Page as a child. "
        + "(portal: {}, child: {})", CHECK_DATA),
    // 561
    WIDGET_CHILD_HIERARCHY_VIOLATED(
        "561", "Child hierarchy structure violated - a Widget cannot have child items [contextName"
        + ": {}, WidgetName:{}]", CHECK_MODEL),
    // 562
    WIDGET_INSTANCE_PARENT_TYPE_MISMATCH(
        "562", "Parent Item of [{}-{}] must be of type PAGE or CONTAINER", CHECK_MODEL),
    // 563
    GENERIC_BUSINESS_SERVICE_ITEM_NOT_FOUND_OF_TYPE(
        "563", "Item not found with name {} of type {}", CHECK_DATA),
    // 564
    LINK_BUSINESS_SERVICE_NUMBER_FORMAT_EXCEPTION(
        "564", "Link service throttle value could not be set. Value in the application properties was"
        + " {} which could not be parsed as Integer. Defaulting to {}", CHECK_DATA),
    // 565
    LINK_BUSINESS_TYPE_MISMUCH(
        "565", "SecuritySameAsParent property should be of type 'Boolean'. Link: {}, property: {}",
        CHECK_DATA),

    // 566
    PROPERTY_TO_SECURE_NOT_FOUND(
        "566", "Cannot secure unknown property {} for Item {}", CHECK_DATA),
    // 567
    UPDATE_PERMISSIONS_NOT_ALLOWED(
        "567", "Not allowed to update permissions, message: {}", CHECK_DATA),
    // 568
    SECURITY_HELPER_UPDATE_PERMISSIONS_NOT_ALLOWED(
        "568", "Not allowed to update permissions", CHECK_DATA),
    // 569
    SECURITY_HElPER_PARENT_NOT_FOUND(
        "569", "The parent of the item, with the given name does not exist in the context: "
        + "ContextItemName: {} and itemName: {}", CHECK_DATA),
    // 570
    TAG_NOT_FOUND(
        "570", "Tag not found with contextItemName: {} and name: {} and type: {}", CHECK_DATA),
    // 571
    USERNAME_EMPTY(
        "571", "A user with empty username cannot be created", CHECK_DATA),
    // 572
    PASSWORD_LENGTH(
        "572", "A password should have at least {} characters.", CHECK_DATA),
    // 573
    USERNAME_WITHOUT_GROUP(
        "573", "User without groups can not be enabled", CHECK_DATA),
    // 574
    USERNAME_DUPLICATE(
        "574", "The username {} already exists", CHECK_DATA),
    // 575
    USER_RENAME_ATTEMPT(
        "575", "Username cannot be changed for {}!", CHECK_DATA),
    // 576
    FAILED_TO_PARSE_STATE(
        "576", "Failed to parse state {}", CHECK_DATA),
    // 577
    IMPORTER_PORTAL_ITEM_ALREADY_EXISTS(
        "577","Portal item {} on portal {} already exists and will not be imported.",CHECK_DATA),
    // 578
    ERROR_HANDLING_CACHE_EVENT(
        "578", "An error occurred while handling cache event for key [{}]: {}", "Check logs for error cause and check for recurrence; internal data structures have not been cleaned up."),

    // 579
    FAILED_TO_RESOLVE_DOCUMENT("579", "Unable to resolve CMIS document for reference {}: {}", CHECK_DATA),
      
      // 580
    FAILED_TO_RESOLVE_DOCUMENT_PROPERTIES("580", "Error resolving document properties for CMIS Document: {}" , CHECK_DATA),

    // 581
    ERROR_IN_EXCLUDE_PATTERN("581","Regular expression compile failed for exclude: '{}', ignoring pattern","Check the listed regular expression for errors."),

    // 582
    PUBLISHING_OF_ILLEGAL_TYPE_ATTEMPTED("582","A user attempted to publish an item of type {}", "A user may be attempting to circumvent the gui"),

    // 583
    CONTENTTYPE_CHILD_HIERARCHY_VIOLATED("583",
        "Child hierarchy structure violated - a ContentType cannot have child items [contextName"
            + ": {}, ContentTypeName:{}]",
        CHECK_MODEL),

    // 584
    CONTENTTYPE_IMPORT_FAILED("584", "ContentType import failed. Exception message is: {}.",
        CHECK_DATA),

    // 585
    BROKEN_CHAIN_TO_PARENT("585","Unable to determine if link is to master for {}:{}", "Verify parentItemName relationships for item"),

    // 586
    CONTENT_REPOSITORY_CHILD_NOT_ALLOWED("586",
            "Child hierarchy structure violated - a ContentRepository can not have child items of type {}",
            CHECK_DATA),

    // 587
    CONTENT_REFERENCE_NOT_RESOLVED("587","Could not find document from content reference: {}", "Check that the referenced document exists in content services"),

    // 588
    HANDLER_BEAN_NOT_FOUND("588", "Handler named {} not found for class {}", CHECK_DATA),

    // 589
    INVALID_CONTENT_REFERENCE_SCHEME("589","Invalid Content reference {}. Will not be resolved", CHECK_DATA),

    // 590
    INVALID_CONTENT_REFERENCE_ID("590","Invalid Content reference {}. Will not be resolved", CHECK_DATA),

    // 591
    CONTEXTITEMNAME_NOT_SET_FOR_REFERNCE("591","No contextItemName set in g:include for contentReference: {}", "Verify that the g:include sets the contextItemName"),

    // 592
    EXTENDED_NOT_FOUND_FOR_DELTA("592", "Extended item named {} not found for item {}", CHECK_DATA),
    
    // 593
    IMPORTED_ITEMS_MASTER_PAGES("593", "Server master pages have been imported.", CHECK_MODEL),
    
    // 594
    IMPORTER_NO_ITEMS_IMPORTED_MASTER_PAGES("594", "No server master pages imported.", CHECK_MODEL),

    // 595
    CONTEXTITEMNAME_NOT_SET_FOR_REPO_ID(
        "595", "No contextItemName set in g:include for repositoryId: {}",
        "Verify that the g:include sets the contextItemName"),
        
    // 596
    CACHE_NOT_FOUND("596", "Cache with the cacheName {} not found!", CHECK_CACHE_CONFIG),
    
    // 597
    UNABLE_TO_PROCESS_CONTENT_QUERY("597", "Unable to process Content API query. Reason: {}", "No action required"),  
    
    // 598
    UNABLE_TO_CLEAR_DISTRIBUTED_CACHE("598", "Unable to clear distributed cache. Reason: {}", "No action required"),
        
    // 599
    UNABLE_TO_DETERMINE_CONTENT_URI("599", "Unable to determine content URI. Reason: {}", "No action required"),
    
    // 600
    CMIS_API_UNAVAILABLE("600", "Cmis API closed by configuration: {}", "No action required");

    /**
     * Final and assigned once per constant in the constructor, so the values cannot change after
     * class initialization.
     */
    private final String id;
    /**
     * Several warnings share identical wording, for instance codes 529, 530, 533 and 534, or 519
     * and 520. In a log, only the id tells their sources apart.
     */
    private final String message;
    /**
     * Either a shared CHECK_ text from the outer enum or a literal spelling out specific advice,
     * as for codes 578, 582 and 597.
     */
    private final String action;

    /**
     * Reads the outer SUFFIX, which a nested type may do because it sees private members of its
     * enclosing type. For example, FOUNDATION_CACHE_PROVIDER_NO_CACHE passes "500" and stores
     * "500BUS".
     */
    private WARN(String pId, String pMessage, String pAction) {
      this.id = pId + SUFFIX;
      this.message = pMessage;
      // The action is stored exactly as passed; no default replaces it, so each constant must
      // supply its own.
      this.action = pAction;
    }

    /**
     * Implements the WarnLogEvent contract with the suffixed id.
     */
    @Override
    public String getId() {

      return this.id;
    }

    @Override
    public String getMessage() {

      // Returns the template unformatted. The number of values supplied when it is formatted
      // should match the number of markers: code 539 has three, for parent, item and context,
      // while code 504 has none.
      return this.message;
    }

    @Override
    public String getAction() {

      // Returns the advisory text as given at construction, with no placeholders expected.
      return this.action;
    }

    /**
     * The level does not come from a field; the enum type itself decides it.
     */
    @Override
    public LogLevel getLevel() {

      // Fixed for every WARN entry, so a single warning cannot be escalated without adding a field
      // and a constructor parameter.
      return LogLevel.WARN;
    }
  }

  /**
   * Error events, built the same way as WARN but reporting LogLevel.ERROR. Their ids never
   * coincide with warning ids because the ranges 1 to 53 and 500 to 600 do not intersect. For
   * example, the ERROR constant HANDLER_TEMPLATE_NOT_FOUND yields "20BUS", while the WARN constant
   * of the same name yields "540BUS".
   */
  public enum ERROR implements ErrorLogEvent {

    // 1
    NOT_AUDITABLE_MULTIAUDITABLE_EVENT(
        "1", "{} is not Auditable or MultiAuditable event. Event handling skipped.",
        CHECK_MODEL),
    // 2
    ASYNCRONOUS_EVENT_PROCESSING_FAILED(
        "2", "Asynchronous event processing failed with Exception!. EventHandler: {}, Event:"
        + " {}. Exception message is: {}", CHECK_MODEL),
    // 3
    DISPATCHING_ERROR_ITEM_REF(
        "3", "Exception occurred during event dispatching. Exception details: {}.", CHECK_PARAMETER),
    // 4
    DISPATCHING_ERROR_ITEM_REF_UUID_LIST(
        "4", "Exception occurred during event dispatching. Exception details: {}.", CHECK_PARAMETER),
    // 5
    IO_ERROR_DURING_EXPORT("5", "Unable to create directory for export",
            "Check file system permissions"),
    // 6
    IMPORTER_FILE_READ_ERROR_READ("6", "Error reading the import file {}", CHECK_DATA),
    // 7
    IMPORTER_FILE_READ_ERROR_EXTRACT_SERVICE("7", "Error reading the import file {}", CHECK_DATA),
    // 8
    IMPORTER_PORTAL_NAME_IS_EMPTY("8", "An ImportPortal definition does not have a name.", CHECK_DATA),
    // 9
    IMPORTER_SERVICE_NOT_FOUND("9", "BusinessService for {} cannot be returned.", CHECK_DATA),
    // 10
    PUBLISHING_TARGET_PORTAL_NOT_FOUND(
        "10", "Target Portal '{}' does not exist", CHECK_DATA),
    // 11
    PUBLISHING_TARGET_DURING_TRANSFORMATION(
        "11", "Error during transformation of {}. Exception message is: {}", CHECK_DATA),
    // 12
    PUBLISHING_SECURITY_RIGHT_UPDATE_FAILURE(
        "12", "Item for which the security would be updated, could not be found."
        + "ContextItemName: {}, itemName: {} and exception message: {}", CHECK_DATA),

    // 13
    PUBLISHING_PUBLISH_UNEXPECTED_EXCEPTION(
        "13", "Unexpected Exception, message: {}", CHECK_DATA),
    // 14
    PUBLISHING_UNPUBLISH_UNEXPECTED_EXCEPTION(
        "14", "Unexpected Exception, message: {}", CHECK_DATA),
    // 15
    PUBLISHING_RESULT_ERROR(
        "15", "Publish Result, message: {}", CHECK_DATA),
    // 16
    WIDGET_PREFERENCES_FILE_READ_ERROR(
        "16", "Error reading in the file {}", CHECK_DATA),
    // 17
    PERMISSION_EVALUATOR_NOT_ITEM_INSTANCE(
        "17", "Not an Item instance checkUserItemPermission(targetDomainObject) {} ",
        CHECK_DATA),
    // 18
    UPDATING_RIGHTS_DURING_IMPORT_FAILED(
        "18", "Could not update rights for item {} in portal [{}] while importing bundle. Exception"
        + " message is: {}", CHECK_MODEL),
    // 19
    ORDER_MUST_BE_DOUBLE(
        "19", "Order property for {} must be of type double, was {}", CHECK_MODEL),
    // 20
    HANDLER_TEMPLATE_NOT_FOUND(
        "20", "Template named {} for the item type {} is not found.", CHECK_DATA),
    // 22
    LINK_DEFINITION_INVALID_SECTION_NAME(
            "22", "Section name, '{}', contains reserved name.", CHECK_MODEL),
    // 23
    @Deprecated
    GENERIC_BUSINESS_SERVICE_MISSING_ITEM_DEPENDENCY(
            "23",
            "ItemHandler for item with contextItemName: {}, itemName: {}, itemType: {} and uuid: {} could not"
                    + " be found. Publishing failed.",
            CHECK_MODEL),
    // 24
    GENERIC_BUSINESS_SERVICE_UNEXPECTED_EXCEPTION(
            "24",
            "Unexpected exception of type: {}. Message: {}. Cause: {}.",
            CHECK_MODEL),
    // 25
    ITEM_HELPER_ITEM_INSTANTIATION_EXCEPTION(
            "25",
            "Cannot create a new instance of class: {}. Exception message is: {}",
            CHECK_MODEL),
    // 26
    ITEM_HELPER_ILLEGAL_ACCESS_EXCEPTION(
            "26", "Illegal access exception when creating an instance of class {}. Exception message is: {}",
            CHECK_SECURITY),
    // 27
    LINK_BUSINESS_SERVICE_UNIQUE_OBJECT("27",
            "Object has to be unique.", CHECK_SECURITY),
    // 28
    USER_ATTEMPTING_TO_DELETE_PORTAL("28",
            "User cannot delete the portal {}", CHECK_SECURITY),
    // 29
    @Deprecated
    PORTAL_BUSINESS_SERVICE_MISSING_ITEM_DEPENDENCY(
            "29", "ItemHandler for portal: {} could not be found. Publishing failed.", CHECK_MODEL),
    // 30
    SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION("30",
            "Security information not found for a property definition! Exception message is: {}", CHECK_SECURITY),

    // 31
    SECURITY_NOT_FOUND_FOR_PROPERTY_DEFINITION_READONLY("31",
            "Security information not found for a property definition! Exception message is: {}", CHECK_SECURITY),
    // 32
    GLOBAL_MODEL_TRANSFORMATION_ITEM_NOT_FOUND("32",
            "Item not found with contextItemName: {} and itemName: {}", CHECK_DATA),
    // 33
    PUBLISHING_TARGET_DURING_CATALOG_TRANSFORMATION("33",
            "Error during transformation of {}. Exception message is: {}", CHECK_DATA),

    // 34
    URLLEVEL_CACHE_RETRIEVAL_FAILED(
            "34",
            "Failed to retrieve cache [{}], event handler not registered",
            "Check the log for more information"),
    // 35
    REMOTE_DISPATCH_FAILED("35",
            "Failed to dispatch event remotely. Exception message is: {}", CHECK_DATA),
    // 36
    CREATE_ITEM_CONFLICT_DURING_IMPORTING(
            "36", "Conflict during creating an item {} in portal [{}] while importing bundle."
            + " Exception message is: {}", CHECK_MODEL),
    // 37
    UPDATE_ITEM_CONFLICT_DURING_IMPORTING(
            "37", "Conflict during updating an item {} in portal [{}] while importing bundle. "
            + "Exception message is: {}", CHECK_MODEL),
    // 38
    READING_IMPORT_FILE_FAILED("38",
            "Error reading import file {} while importing portal from file system. Exception message is: {}",
            CHECK_MODEL),
    // 39
    PORTAL_CONTENT_REPO_NOT_FOUND(
            "39","content repository for portal '{}' does not exist, cannot add content type to portal catalog", CHECK_MODEL),

    // 40
    ADDING_CATALOG_ITEM_DURING_IMPORT_FAILED("40",
            "Error adding catalog item {} in portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 41
    UPDATING_CATALOG_ITEM_DURING_IMPORT_FAILED("41",
            "Error updating catalog item {} in portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 42
    CREATING_PORTAL_DURING_IMPORTING_FAILED("42",
            "Error creating portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 43
    UPDATING_ITEM_DURING_IMPORT_FAILED("43",
            "Error updating item {} in portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 44
    CREATING_ITEM_DURING_IMPORT_FAILED("44",
            "Error creating item {} in portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 45
    DELETING_EXISTING_PORTAL_DURING_IMPORT_FAILED("45",
            "Error when deleting existing portal [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 46
    CREATING_GROUP_DURING_IMPORT_FAILED("46",
            "Error creating group [{}] while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 47
    CREATING_SERVER_CATALOG_ITEM_DURING_IMPORT_FAILED("47",
            "Error creating server catalog item {} while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 48
    UPDATING_SERVER_CATALOG_ITEM_DURING_IMPORT_FAILED("48",
            "Error updating server catalog item {} while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 49
    CREATING_TEMPLATE_DURING_IMPORT_FAILED("49",
            "Error creating template {} while importing bundle. Exception message is: {}",
            CHECK_MODEL),
    // 50
    UPDATING_TEMPLATE_DURING_IMPORT_FAILED("50",
            "Error updating existing template {} while importing bundle. Exception message is: {}",
            CHECK_MODEL),

    // 51
    EXTENDED_ITEM_NAME_NOT_PROVIDED(
        "51",
        "No extendedItemName for item {} of type {}",
        "All items not in the Enterprise Catalog must extend from an item in the Enterprise or Portal catalog"),

    // 52
    UTF8_ENCODING_NOT_SUPPORTED_FOR_FILTER("52", "UTF-8 encoding is not supported for the filter value {}for item {}", CHECK_DATA),

    //53
    SQL_EXCEPTION("53", "SQL exception occurred, please contact your administrator {}","Check Model");

    /**
     * These fields are separate from the outer enum's same-named ones, which belong to outer
     * instances and are not reachable from this static nested type.
     */
    private final String id;
    /**
     * Many templates here end with a marker for an exception message; in codes 36 to 50, the last
     * marker takes that text after the item and portal names.
     */
    private final String message;
    /**
     * Most errors reuse CHECK_MODEL or CHECK_DATA; codes 5, 34, 51 and 53 pass their own literal
     * instead.
     */
    private final String action;

    /**
     * Same construction as in WARN: SQL_EXCEPTION's "53" becomes "53BUS", and message and action
     * are stored unchanged.
     */
    private ERROR(String pId, String pMessage, String pAction) {
      this.id = pId + SUFFIX;
      this.message = pMessage;
      this.action = pAction;
    }

    @Override
    public String getId() {

      // Suffixed id, distinct from every WARN id because the numeric ranges do not overlap.
      return this.id;
    }

    @Override
    public String getMessage() {

      // The template is returned with its {} markers intact; code 2, for example, carries three
      // markers for handler, event and exception message.
      return this.message;
    }

    @Override
    public String getAction() {

      // The advisory text is stored verbatim and never formatted.
      return this.action;
    }

    /**
     * Hard-coded rather than stored, so every ERROR constant reports the same level.
     */
    @Override
    public LogLevel getLevel() {

      // Fixed ERROR level for every constant of this enum, regardless of which action text it
      // carries.
      return LogLevel.ERROR;
    }
  }

}
