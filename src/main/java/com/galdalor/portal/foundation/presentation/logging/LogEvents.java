/*
 * Catalogues the presentation layer's log events as two enums of constants, one for each severity.
 * Each constant holds three things: a raw numeric id, which its constructor turns into a suffixed
 * string; a message template with {} markers; and a suggested operator action. The getters pass
 * these values back unchanged, and getLevel reports the severity that the enclosing enum fixes.
 * The action texts that many constants share live as private constants on the outer enum, so both
 * nested enums reuse one copy. Nothing here is mutable and no call order is needed. A caller picks
 * a constant and reads it through its overridden getters.
 */
package com.galdalor.portal.foundation.presentation.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Declared as an enum with an empty constant list, so it can never be instantiated. It serves only
 * as a holder for the shared action strings and the two nested event enums. Nested enums are
 * implicitly static members, so callers reach them as LogEvents.ERROR.NAME and LogEvents.WARN.NAME
 * without any instance of this outer type.
 */
public enum LogEvents {
    /**
     * The lone semicolon closes an empty constant list. Java requires it before any field or
     * method declaration in an enum body, so the private constants below would not compile without
     * it.
     */
    ;

    /**
     * Both constructors append this to every raw id, so a constant declared with "25" reports
     * "25PRE" from getId. Changing this value changes every id emitted by both enums at once,
     * which matters to anything that matches log lines by id. It is private to the outer enum, yet
     * the nested enums can still read it, because Java gives nested types access to their
     * enclosing type's private members.
     */
    private static final String SUFFIX = "PRE";
    /**
     * Action text shared by many constants in both enums, among them the missing-item, HTTP-error
     * and g:model parameter events. All of these private strings are compile-time constants, so
     * the nested enums can name them in their constant argument lists without any risk from the
     * order in which the outer and nested classes initialise.
     */
    private static final String CHECK_DATA = "Check that the widget has the specified property";
    /**
     * Referenced by IMPORT_CONTROLLER_CANNOT_READ_FILE in ERROR and by
     * PUBLISHING_CONTROLLER_LOCK_FOR_PUBLISHING in WARN. Editing this text changes the advice
     * attached to both events.
     */
    private static final String CHECK_SECURITY = "Check Security";
    /**
     * Only HTML_DIRECTOR_ERROR_BUILDING_HTML refers to this action text.
     */
    private static final String CHECK_BUILDER = "Check Builder";
    /**
     * Shared by each cache-not-found constant in ERROR (raw ids 2, 3, 4, 9, 10 and 11) and by
     * CACHE_CONTROLLER_CACHE_NOT_FOUND in WARN.
     */
    private static final String CHECK_CACHE_CONFIG = "Check Cache Configuration";
    /**
     * Used by W3C_WIDGET_ERROR and BASE_CONTROLLER_ENCODING_ERROR. Editing it changes the action
     * that both events report.
     */
    private static final String CHECK_WIDGET = "Check Widget";
    /**
     * Attached to the mustache renderer error and to several WARN events about g:model and state
     * link parameters, including the deprecated advanced navigation parameter event.
     */
    private static final String CHECK_PARAMETER = "Check Parameter";
    /**
     * Used by the g:model errors, by the writer and output stream ordering errors, by the
     * deprecated URL filter event and by the missing-JSP warning.
     */
    private static final String CHECK_MODEL = "Check Model";
    /**
     * The action for most of the triple-pattern persistence errors and for several others.
     * FILE_UPLOAD uses this constant. RENDER_INITIALIZATION_ERROR and READING_FILE_ERROR instead
     * pass an equal literal, so editing this constant leaves those two unchanged.
     */
    private static final String CHECK_LOG = "Check Log";
    /**
     * Only STATIC_RESOURCE_FILTER_CONVERSION_EXCEPTION in WARN refers to this text.
     */
    private static final String CHECK_APP_CONFIG = "Check Application Configuration";
    /**
     * Only STRUCTURED_CONTENT_MIME_TYPE_NOT_SUPPORTED in WARN refers to this text.
     */
    private static final String CHECK_SUPPORTED_CONTENT_MIME_TYPE = "Check that the content item has a supported MIME type";

    /**
     * Error level log events.
     */
    public enum ERROR implements ErrorLogEvent {
        /**
         * Error constants are declared as (raw id, message template, action), and the constructor
         * appends SUFFIX, so this first entry reports "1PRE". Declaration order fixes ordinal()
         * and the order of values(), but never the id, which comes only from the first argument.
         * Nothing in this file checks ids for uniqueness, so a new constant needs a number that no
         * other constant in ERROR or WARN already carries. This template has one {} marker, for
         * the item.
         */
        HTML_DIRECTOR_ERROR_BUILDING_HTML("1", "Error building HTML for item {}.", CHECK_BUILDER),
        /**
         * This template text appears word for word under raw ids 2, 3, 4, 9, 10 and 11. Because
         * the message and action are identical, only the id shows which site reported the missing
         * cache, so log searches for a particular site must go by id. Each of these takes one
         * marker, the cache name.
         */
        BASE_WIDGET_BUILDER_CACHE_NOT_FOUND("2","Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        CONTAINER_DEFINITION_BUILDER_CACHE_NOT_FOUND("3","Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        WIDGET_BUILDER_CACHE_NOT_FOUND("4","Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        /**
         * One marker, filled with the message of the failure while the widget HTML was being
         * written.
         */
        W3C_WIDGET_ERROR("5","Error writing widget HTML, message; {}", CHECK_WIDGET),
        /**
         * Two markers in order: the string that failed to encode, then the exception message.
         */
        BASE_CONTROLLER_ENCODING_ERROR("6", "Unable to encode string: {}. message: {}", CHECK_WIDGET),
        /**
         * One marker, for the message of the failure while reading the import file. It carries the
         * security action rather than the data action.
         */
        IMPORT_CONTROLLER_CANNOT_READ_FILE("7", "Error reading import file. message: {}", CHECK_SECURITY),
        @Deprecated URL_FILTER_NO_TRANSFORMER_FOUND("8", "No transformer found during processing URL: {}. message: {}.", CHECK_MODEL),
        ABSTRACT_WIDGET_HANDLER_CACHE_NOT_FOUND("9", "Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        ABSTRACT_WIDGET_HANDLER_CACHE_NOT_FOUND_STATIC_RENDER_ITEM("10", "Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        BASE_WIDGET_HANDLER_CACHE_NOT_FOUND("11", "Cache named {} configured is not accessible. Please check if the corresponding cache entry is present in ehcache configuration file.", CHECK_CACHE_CONFIG),
        /**
         * The template has no {} marker, so the event needs no arguments to read completely.
         */
        MUSTACHE_RENDERER_TEMPLATE_CANNOT_FOUND("12", "Servlet context can't be resolved, template can't be found.", CHECK_PARAMETER),
        /**
         * Two markers: the context that was looked up, then the message explaining the miss.
         */
        CUSTOM_HANDLER_ITEM_NOT_FOUND("13", "Item not found for context: {}. Message: {}.", CHECK_DATA),
        /**
         * This and the next constant both describe an HTTP error. Raw id 14 carries two markers,
         * the error and the status, while raw id 15 carries only one.
         */
        RESPONSE_WRAPPER_HTTP_ERROR_MESSAGE("14", "HTTP Error {} with status {}.", CHECK_DATA),
        RESPONSE_WRAPPER_HTTP_ERROR("15", "HTTP Error {}.", CHECK_DATA),
        /**
         * One marker, naming the place where the unknown error arose.
         * STATIC_CONTENT_PROCESSOR_UNKNOWN_ERROR and DYNAMIC_CONTENT_UNKNOWN_ERROR in WARN carry
         * the same template under other ids.
         */
        RESOURCE_PROCESSOR_UNKNOWN_ERROR("16", "Unknown error in {}.", CHECK_DATA),
        /**
         * No marker. The text only says that page contents could not be written.
         */
        XML_MODEL_TAG_ERROR("17", "Error writing page contents.", CHECK_DATA),
        HTML_PROCESSING_ERROR("18", "System error when processing HTML content: {}", CHECK_DATA),
        /**
         * One marker for the exception message. The next constant, raw id 20, has none.
         */
        G_MODEL_IO_EXCEPTION("19", "Exception Occured, message: {}", CHECK_MODEL),
        G_MODEL_NOT_SPECIFIED("20", "Renderer for g:model is not specified", CHECK_MODEL),
        /**
         * This constant and the next form a pair for opposite call orders on a response:
         * getOutputStream after getWriter, and getWriter after getOutputStream. They share the
         * model action and differ only in id and wording, so the id tells which order occurred.
         */
        OUTPUT_STREAM_AFTER_WRITER("21", "getOutputStream was called after getWriter was called.", CHECK_MODEL),
        WRITER_AFTER_OUTPUT_STREAM("22", "getWriter was called after getOutputStream was called.", CHECK_MODEL),
        /**
         * Passes a literal action instead of a shared constant. ITEM_NOT_FOUND and several WARN
         * constants repeat the same literal, so changing that advice means editing each occurrence
         * separately.
         */
        REDIRECT_INDEFINITE_LOOP("23", "Accessing restrictied page and falling into indefinite redirect loop", "No action required"),
        /**
         * Two markers, quoted in the template: the item, then the portal.
         */
        TEMPLATE_NOT_ASSIGNED("24", "No Template assigned to item '{}' on portal '{}'", CHECK_DATA),
        /**
         * One marker for the item name. Like raw id 23, it carries the literal no-action text.
         */
        ITEM_NOT_FOUND("25", "Item not found with name: {}", "No action required"),
        /**
         * From raw id 100 on, most entries come in triples for a single operation, always in the
         * order Hibernate, ACL data access, transaction, with consecutive ids. For audit metadata
         * these are 100, 101 and 102, which report "100PRE", "101PRE" and "102PRE". Every member
         * of such a triple uses CHECK_LOG, and each template ends with a marker for the cause.
         */
        HIBERNATE_EX_GET_AUDIT_METADATA("100", "Hibernate exception occurred while getting audit metadata, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_AUDIT_METADATA("101", "ACL data access exception occurred while getting audit metadata, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_AUDIT_METADATA("102", "Transaction exception occurred while getting audit metadata, cause: {}", CHECK_LOG),
        /**
         * The audit events triple, raw ids 103 to 105, has one marker each, for the cause.
         */
        HIBERNATE_EX_GET_AUDIT_EVENTS("103", "Hibernate exception occurred while getting audit events, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_AUDIT_EVENTS("104", "ACL data access exception occurred while getting audit events, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_AUDIT_EVENTS("105", "Transaction exception occurred while getting audit events, cause: {}", CHECK_LOG),
        /**
         * Container operations, raw ids 106 to 129, mostly take three markers in order: container,
         * then portal, then cause. The create, delete, read, rights and update variants each form
         * their own triple.
         */
        HIBERNATE_EX_CREATE_CONTAINER("106", "Hibernate exception occurred while creating container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_CONTAINER("107", "ACL data access exception occurred while creating container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_CONTAINER("108", "Transaction exception occurred while creating container {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_CONTAINER("109", "Hibernate exception occurred while deleting container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_CONTAINER("110", "ACL data access exception occurred while deleting container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_CONTAINER("111", "Transaction exception occurred while deleting container {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_CONTAINER("112", "Hibernate exception occurred while reading container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTAINER("113", "ACL data access exception occurred while reading container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTAINER("114", "Transaction exception occurred while reading container {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * The plural container read drops the container marker and takes only portal, then cause.
         * The plural update at raw ids 127 to 129 has the same shape.
         */
        HIBERNATE_EX_GET_CONTAINERS("115", "Hibernate exception occurred while reading containers in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTAINERS("116", "ACL data access exception occurred while reading containers in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTAINERS("117", "Transaction exception occurred while reading containers in portal {}, cause: {}", CHECK_LOG),
        /**
         * Rights-related triples for containers (reading at raw ids 118 to 120, updating at 121 to
         * 123) keep the three-marker shape of container, portal, cause.
         */
        HIBERNATE_EX_GET_RIGHTS_CONTAINER("118", "Hibernate exception occurred while getting rights for container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTAINER("119", "ACL data access exception occurred while getting rights for container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_CONTAINER("120", "Transaction exception occurred while getting rights for container {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_CONTAINER("121", "Hibernate exception occurred while updating rights for container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTAINER("122", "ACL data access exception occurred while updating rights for container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_CONTAINER("123", "Transaction exception occurred while updating rights for container {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_CONTAINER("124", "Hibernate exception occurred while updating container {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_CONTAINER("125", "ACL data access exception occurred while updating container {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_CONTAINER("126", "Transaction exception occurred while updating container {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_CONTAINERS("127", "Hibernate exception occurred while updating containers in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_CONTAINERS("128", "ACL data access exception occurred while updating containers in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_CONTAINERS("129", "Transaction exception occurred while updating containers in portal {}, cause: {}", CHECK_LOG),
        /**
         * Catalog item export, raw ids 130 to 132, takes two markers: the catalog item, then the
         * cause. Item resource export at 133 to 135 has the same shape.
         */
        HIBERNATE_EX_EXPORT_CATALOG_ITEM("130", "Hibernate exception occurred while exporting catalog item {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_EXPORT_CATALOG_ITEM("131", "ACL data access exception occurred while exporting catalog item {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_EXPORT_CATALOG_ITEM("132", "Transaction exception occurred while exporting catalog item {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_EXPORT_ITEM_RESOURCES("133", "Hibernate exception occurred while exporting item {} resources, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_EXPORT_ITEM_RESOURCES("134", "ACL data access exception occurred while exporting item {} resources, cause: {}", CHECK_LOG),
        TRANSACTION_EX_EXPORT_ITEM_RESOURCES("135", "Transaction exception occurred while exporting item {} resources, cause: {}", CHECK_LOG),
        /**
         * Group operations, raw ids 136 to 159, are not scoped to a portal. Most take the group,
         * then the cause. The plural read at 148 to 150 takes only the cause.
         */
        HIBERNATE_EX_ADD_USERS_TO_GROUP("136", "Hibernate exception occurred while adding users to group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_ADD_USERS_TO_GROUP("137", "ACL data access exception occurred while adding users to group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_ADD_USERS_TO_GROUP("138", "Transaction exception occurred while adding users to group {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_CREATE_GROUP("139", "Hibernate exception occurred while creating group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_GROUP("140", "ACL data access exception occurred while creating group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_GROUP("141", "Transaction exception occurred while creating group {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_GROUP("142", "Hibernate exception occurred while deleting group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_GROUP("143", "ACL data access exception occurred while deleting group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_GROUP("144", "Transaction exception occurred while deleting group {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_GROUP("145", "Hibernate exception occurred while reading group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_GROUP("146", "ACL data access exception occurred while reading group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_GROUP("147", "Transaction exception occurred while reading group {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_GROUPS("148", "Hibernate exception occurred while reading groups, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_GROUPS("149", "ACL data access exception occurred while reading groups, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_GROUPS("150", "Transaction exception occurred while reading groups, cause: {}", CHECK_LOG),
        /**
         * Reading the users of a group takes the group, then the cause.
         */
        HIBERNATE_EX_GET_USERS_FOR_GROUP("151", "Hibernate exception occurred while reading users for group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_USERS_FOR_GROUP("152", "ACL data access exception occurred while reading users for group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_USERS_FOR_GROUP("153", "Transaction exception occurred while reading users for group {}, cause: {}", CHECK_LOG),
        /**
         * Removing a user from a group takes three markers: user, then group, then cause. The same
         * text reappears under raw ids 367 to 369, whose constant names end in 2, so only the id
         * tells the two sources apart.
         */
        HIBERNATE_EX_REMOVE_USER_FROM_GROUP("154", "Hibernate exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_REMOVE_USER_FROM_GROUP("155", "ACL data access exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_REMOVE_USER_FROM_GROUP("156", "Transaction exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_GROUP("157", "Hibernate exception occurred while updating group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_GROUP("158", "ACL data access exception occurred while updating group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_GROUP("159", "Transaction exception occurred while updating group {}, cause: {}", CHECK_LOG),
        /**
         * Importing a single bundle takes the bundle and the cause. The following triple, raw ids
         * 163 to 165, takes two bundle names joined by "and", then the cause.
         */
        HIBERNATE_EX_IMPORT_BUNDLE("160", "Hibernate exception occurred while importing bundle {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_IMPORT_BUNDLE("161", "ACL data access exception occurred while importing bundle {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_IMPORT_BUNDLE("162", "Transaction exception occurred while importing bundle {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_IMPORT_BUNDLES("163", "Hibernate exception occurred while importing bundles {} and {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_IMPORT_BUNDLES("164", "ACL data access exception occurred while importing bundles {} and {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_IMPORT_BUNDLES("165", "Transaction exception occurred while importing bundles {} and {}, cause: {}", CHECK_LOG),
        /**
         * Portal import, raw ids 166 to 168, and generic import, raw ids 169 to 171, each take a
         * single marker, the cause.
         */
        HIBERNATE_EX_IMPORT_PORTAL("166", "Hibernate exception occurred while importing portal, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_IMPORT_PORTAL("167", "ACL data access exception occurred while importing portal, cause: {}", CHECK_LOG),
        TRANSACTION_EX_IMPORT_PORTAL("168", "Transaction exception occurred while importing portal, cause: {}", CHECK_LOG),
        HIBERNATE_EX_START_IMPORT("169", "Hibernate exception occurred while importing, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_START_IMPORT("170", "ACL data access exception occurred while importing, cause: {}", CHECK_LOG),
        TRANSACTION_EX_START_IMPORT("171", "Transaction exception occurred while importing, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_CREATE_INCLUDE("172", "Hibernate exception occurred while creating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_CREATE_INCLUDE("173", "ACL data access exception occurred while creating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_CREATE_INCLUDE("174", "Transaction exception occurred while creating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_DELETE_INCLUDE("175", "Hibernate exception occurred while deleting include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_DELETE_INCLUDE("176", "ACL data access exception occurred while deleting include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_DELETE_INCLUDE("177", "Transaction exception occurred while deleting include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_GET_INCLUDE("178", "Hibernate exception occurred while reading include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_GET_INCLUDE("179", "ACL data access exception occurred while reading include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_GET_INCLUDE("180", "Transaction exception occurred while reading include {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * In this block, the texts for raw ids 181 to 184 begin with "(Deprecated)". That prefix
         * is part of the template that getMessage returns.
         */
        @Deprecated HIBERNATE_EX_GET_INCLUDES("181","(Deprecated) Hibernate exception occurred while reading includes in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_GET_INCLUDES("182","(Deprecated) ACL data access exception occurred while reading includes in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_GET_INCLUDES("183","(Deprecated) Transaction exception occurred while reading includes in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_GET_RIGHTS_INCLUDE("184", "(Deprecated) Hibernate exception occurred while getting rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_GET_RIGHTS_INCLUDE("185", "ACL data access exception occurred while getting rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_GET_RIGHTS_INCLUDE("186", "Transaction exception occurred while getting rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_UPDATE_RIGHTS_INCLUDE("187", "Hibernate exception occurred while updating rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_INCLUDE("188", "ACL data access exception occurred while updating rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_UPDATE_RIGHTS_INCLUDE("189", "Transaction exception occurred while updating rights for include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_UPDATE_INCLUDE("190", "Hibernate exception occurred while updating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_UPDATE_INCLUDE("191", "ACL data access exception occurred while updating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_UPDATE_INCLUDE("192", "Transaction exception occurred while updating include {} in portal {}, cause: {}", CHECK_LOG),
        @Deprecated HIBERNATE_EX_UPDATE_INCLUDES("193", "Hibernate exception occurred while updating includes in portal {}, cause: {}", CHECK_LOG),
        @Deprecated ACL_DATA_ACCESS_EX_UPDATE_INCLUDES("194", "ACL data access exception occurred while updating includes in portal {}, cause: {}", CHECK_LOG),
        @Deprecated TRANSACTION_EX_UPDATE_INCLUDES("195", "Transaction exception occurred while updating includes in portal {}, cause: {}", CHECK_LOG),
        /**
         * Link operations cover raw ids 196 to 225 in triples. The single-link variants take link,
         * portal, cause. The plural reads, updates and deletes take portal, cause.
         */
        HIBERNATE_EX_CREATE_LINK("196", "Hibernate exception occurred while creating link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_LINK("197", "ACL data access exception occurred while creating link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_LINK("198", "Transaction exception occurred while creating link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_LINK("199", "Hibernate exception occurred while deleting link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_LINK("200", "ACL data access exception occurred while deleting link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_LINK("201", "Transaction exception occurred while deleting link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_LINK("202", "Hibernate exception occurred while reading link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_LINK("203", "ACL data access exception occurred while reading link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_LINK("204", "Transaction exception occurred while reading link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_LINKS("205", "Hibernate exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_LINKS("206", "ACL data access exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_LINKS("207", "Transaction exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_LINK("208", "Hibernate exception occurred while getting rights for link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_LINK("209", "ACL data access exception occurred while getting rights for link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_LINK("210", "Transaction exception occurred while getting rights for link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_LINK("211", "Hibernate exception occurred while updating rights for link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_LINK("212", "ACL data access exception occurred while updating rights for link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_LINK("213", "Transaction exception occurred while updating rights for link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_LINK("214", "Hibernate exception occurred while updating link {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_LINK("215", "ACL data access exception occurred while updating link {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_LINK("216", "Transaction exception occurred while updating link {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_LINKS("217", "Hibernate exception occurred while updating links in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_LINKS("218", "ACL data access exception occurred while updating links in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_LINKS("219", "Transaction exception occurred while updating links in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_LINKS("220", "Hibernate exception occurred while deleting links in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_LINKS("221", "ACL data access exception occurred while deleting links in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_LINKS("222", "Transaction exception occurred while deleting links in portal {}, cause: {}", CHECK_LOG),
        /**
         * This triple, raw ids 223 to 225, has message text identical to the plural link read
         * above. In a log, only the id separates a read by UUIDs from a plain plural read.
         */
        HIBERNATE_EX_GET_LINKS_FOR_UUIDS("223", "Hibernate exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_LINKS_FOR_UUIDS("224", "ACL data access exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_LINKS_FOR_UUIDS("225", "Transaction exception occurred while reading links in portal {}, cause: {}", CHECK_LOG),
        /**
         * Page operations, raw ids 226 to 249, follow the link layout. Single-page events take
         * page, portal, cause. Plural reads and updates take portal, cause.
         */
        HIBERNATE_EX_CREATE_PAGE("226", "Hibernate exception occurred while creating page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_PAGE("227", "ACL data access exception occurred while creating page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_PAGE("228", "Transaction exception occurred while creating page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_PAGE("229", "Hibernate exception occurred while deleting page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_PAGE("230", "ACL data access exception occurred while deleting page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_PAGE("231", "Transaction exception occurred while deleting page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PAGE("232", "Hibernate exception occurred while reading page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PAGE("233", "ACL data access exception occurred while reading page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PAGE("234", "Transaction exception occurred while reading page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PAGES("235", "Hibernate exception occurred while reading pages in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PAGES("236", "ACL data access exception occurred while reading pages in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PAGES("237", "Transaction exception occurred while reading pages in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_PAGE("238", "Hibernate exception occurred while getting rights for page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_PAGE("239", "ACL data access exception occurred while getting rights for page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_PAGE("240", "Transaction exception occurred while getting rights for page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_PAGE("241", "Hibernate exception occurred while updating rights for page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_PAGE("242", "ACL data access exception occurred while updating rights for page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_PAGE("243", "Transaction exception occurred while updating rights for page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_PAGE("244", "Hibernate exception occurred while updating page {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_PAGE("245", "ACL data access exception occurred while updating page {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_PAGE("246", "Transaction exception occurred while updating page {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_PAGES("247", "Hibernate exception occurred while updating pages in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_PAGES("248", "ACL data access exception occurred while updating pages in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_PAGES("249", "Transaction exception occurred while updating pages in portal {}, cause: {}", CHECK_LOG),
        /**
         * Portal catalog triples, raw ids 250 to 267, take portal, cause for the plural reads and
         * creates. They take catalog item, portal, cause for the single-item read, update and
         * delete.
         */
        HIBERNATE_EX_GET_PORTALCATALOG_ITEMS("250", "Hibernate exception occurred while getting catalog items in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_ITEMS("251", "ACL data access exception occurred while getting catalog items in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTALCATALOG_ITEMS("252", "Transaction exception occurred while getting catalog items in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PORTALCATALOG_ITEM("253", "Hibernate exception occurred while getting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_ITEM("254", "ACL data access exception occurred while getting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTALCATALOG_ITEM("255", "Transaction exception occurred while getting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PORTALCATALOG_TAGS("256", "Hibernate exception occurred while getting catalog tags in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_TAGS("257", "ACL data access exception occurred while getting catalog tags in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTALCATALOG_TAGS("258", "Transaction exception occurred while getting catalog tags in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_CREATE_PORTALCATALOG_ITEMS("259", "Hibernate exception occurred while creating catalog items in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_PORTALCATALOG_ITEMS("260", "ACL data access exception occurred while creating catalog items in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_PORTALCATALOG_ITEMS("261", "Transaction exception occurred while creating catalog items in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_PORTALCATALOG_ITEM("262", "Hibernate exception occurred while updating catalog item {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_PORTALCATALOG_ITEM("263", "ACL data access exception occurred while updating catalog item {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_PORTALCATALOG_ITEM("264", "Transaction exception occurred while updating catalog item {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_PORTALCATALOG_ITEM("265", "Hibernate exception occurred while deleting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_PORTALCATALOG_ITEM("266", "ACL data access exception occurred while deleting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_PORTALCATALOG_ITEM("267", "Transaction exception occurred while deleting catalog item {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * Portal operations, raw ids 268 to 294, take a portal and a cause, except the plural read
         * and update, which take only the cause.
         */
        HIBERNATE_EX_CREATE_PORTAL("268", "Hibernate exception occurred while creating portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_PORTAL("269", "ACL data access exception occurred while creating portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_PORTAL("270", "Transaction exception occurred while creating portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_PORTAL("271", "Hibernate exception occurred while deleting portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_PORTAL("272", "ACL data access exception occurred while deleting portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_PORTAL("273", "Transaction exception occurred while deleting portal {}, cause: {}", CHECK_LOG),
        /**
         * The HTML read triple (raw ids 274 to 276) and the XML read triple (277 to 279) share
         * message text. The id is the only clue in the log as to which representation was being
         * read.
         */
        HIBERNATE_EX_GET_PORTAL_HTML("274", "Hibernate exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTAL_HTML("275", "ACL data access exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTAL_HTML("276", "Transaction exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PORTAL_XML("277", "Hibernate exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTAL_XML("278", "ACL data access exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTAL_XML("279", "Transaction exception occurred while reading portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_PORTALS("280", "Hibernate exception occurred while reading portals, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_PORTALS("281", "ACL data access exception occurred while reading portals, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_PORTALS("282", "Transaction exception occurred while reading portals, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_PORTAL("283", "Hibernate exception occurred while getting rights for portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_PORTAL("284", "ACL data access exception occurred while getting rights for portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_PORTAL("285", "Transaction exception occurred while getting rights for portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_PORTAL("286", "Hibernate exception occurred while updating rights for portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_PORTAL("287", "ACL data access exception occurred while updating rights for portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_PORTAL("288", "Transaction exception occurred while updating rights for portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_PORTAL("289", "Hibernate exception occurred while updating portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_PORTAL("290", "ACL data access exception occurred while updating portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_PORTAL("291", "Transaction exception occurred while updating portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_PORTALS("292", "Hibernate exception occurred while updating portals, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_PORTALS("293", "ACL data access exception occurred while updating portals, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_PORTALS("294", "Transaction exception occurred while updating portals, cause: {}", CHECK_LOG),
        /**
         * Tag operations, raw ids 295 to 303. Create and delete take tag, portal, cause, and the
         * plural read takes portal, cause.
         */
        HIBERNATE_EX_CREATE_TAG("295", "Hibernate exception occurred while creating tag {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_TAG("296", "ACL data access exception occurred while creating tag {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_TAG("297", "Transaction exception occurred while creating tag {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_TAG("298", "Hibernate exception occurred while deleting tag {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_TAG("299", "ACL data access exception occurred while deleting tag {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_TAG("300", "Transaction exception occurred while deleting tag {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_TAGS("301", "Hibernate exception occurred while reading tags in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_TAGS("302", "ACL data access exception occurred while reading tags in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_TAGS("303", "Transaction exception occurred while reading tags in portal {}, cause: {}", CHECK_LOG),
        /**
         * Template operations, raw ids 304 to 321, are not scoped to a portal. Most take template,
         * then cause, and the plural read takes only the cause.
         */
        HIBERNATE_EX_CREATE_TEMPLATE("304", "Hibernate exception occurred while creating template {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_TEMPLATE("305", "ACL data access exception occurred while creating template {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_TEMPLATE("306", "Transaction exception occurred while creating template {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_TEMPLATE("307", "Hibernate exception occurred while reading template {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_TEMPLATE("308", "ACL data access exception occurred while reading template {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_TEMPLATE("309", "Transaction exception occurred while reading template {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_TEMPLATES("310", "Hibernate exception occurred while reading templates, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_TEMPLATES("311", "ACL data access exception occurred while reading templates, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_TEMPLATES("312", "Transaction exception occurred while reading templates, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_TEMPLATE("313", "Hibernate exception occurred while getting rights for template {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_TEMPLATE("314", "ACL data access exception occurred while getting rights for template {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_TEMPLATE("315", "Transaction exception occurred while getting rights for template {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_TEMPLATE("316", "Hibernate exception occurred while updating rights for template {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_TEMPLATE("317", "ACL data access exception occurred while updating rights for template {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_TEMPLATE("318", "Transaction exception occurred while updating rights for template {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_TEMPLATE("319", "Hibernate exception occurred while updating template {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_TEMPLATE("320", "ACL data access exception occurred while updating template {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_TEMPLATE("321", "Transaction exception occurred while updating template {}, cause: {}", CHECK_LOG),
        /**
         * Widget operations, raw ids 322 to 345, repeat the container layout. Single-widget events
         * take widget, portal, cause. Plural reads and updates take portal, cause.
         */
        HIBERNATE_EX_CREATE_WIDGET("322", "Hibernate exception occurred while creating widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_WIDGET("323", "ACL data access exception occurred while creating widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_WIDGET("324", "Transaction exception occurred while creating widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_WIDGET("325", "Hibernate exception occurred while deleting widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_WIDGET("326", "ACL data access exception occurred while deleting widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_WIDGET("327", "Transaction exception occurred while deleting widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_WIDGET("328", "Hibernate exception occurred while reading widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_WIDGET("329", "ACL data access exception occurred while reading widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_WIDGET("330", "Transaction exception occurred while reading widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_WIDGETS("331", "Hibernate exception occurred while reading widgets in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_WIDGETS("332", "ACL data access exception occurred while reading widgets in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_WIDGETS("333", "Transaction exception occurred while reading widgets in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_WIDGET("334", "Hibernate exception occurred while getting rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_WIDGET("335", "ACL data access exception occurred while getting rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_RIGHTS_WIDGET("336", "Transaction exception occurred while getting rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_WIDGET("337", "Hibernate exception occurred while updating rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_WIDGET("338", "ACL data access exception occurred while updating rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_WIDGET("339", "Transaction exception occurred while updating rights for widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_WIDGET("340", "Hibernate exception occurred while updating widget {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_WIDGET("341", "ACL data access exception occurred while updating widget {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_WIDGET("342", "Transaction exception occurred while updating widget {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_WIDGETS("343", "Hibernate exception occurred while updating widgets in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_WIDGETS("344", "ACL data access exception occurred while updating widgets in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_WIDGETS("345", "Transaction exception occurred while updating widgets in portal {}, cause: {}", CHECK_LOG),
        /**
         * User operations, raw ids 346 to 366, take the user and the cause, except the plural
         * read, which takes only the cause.
         */
        HIBERNATE_EX_CREATE_USER("346", "Hibernate exception occurred while creating user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_USER("347", "ACL data access exception occurred while creating user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_USER("348", "Transaction exception occurred while creating user {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_USER("349", "Hibernate exception occurred while deleting user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_USER("350", "ACL data access exception occurred while deleting user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_USER("351", "Transaction exception occurred while deleting user {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_USER("352", "Hibernate exception occurred while reading user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_USER("353", "ACL data access exception occurred while reading user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_USER("354", "Transaction exception occurred while reading user {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_USERS("355", "Hibernate exception occurred while reading users, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_USERS("356", "ACL data access exception occurred while reading users, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_USERS("357", "Transaction exception occurred while reading users, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_USER("358", "Hibernate exception occurred while updating user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_USER("359", "ACL data access exception occurred while updating user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_USER("360", "Transaction exception occurred while updating user {}, cause: {}", CHECK_LOG),
        /**
         * Group assignment for a user takes two markers: user, then cause. The reading of a user's
         * groups at raw ids 364 to 366 has the same shape.
         */
        HIBERNATE_EX_ASSIGN_GROUPS_TO_USER("361", "Hibernate exception occurred while assigning groups to user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_ASSIGN_GROUPS_TO_USER("362", "ACL data access exception occurred while assigning groups to user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_ASSIGN_GROUPS_TO_USER("363", "Transaction exception occurred while updating assigning groups to user {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_GROUPS_FOR_USER("364", "Hibernate exception occurred while reading groups for user {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_GROUPS_FOR_USER("365", "ACL data access exception occurred while reading groups for user {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_GROUPS_FOR_USER("366", "Transaction exception occurred while updating reading groups for user {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_REMOVE_USER_FROM_GROUP2("367", "Hibernate exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_REMOVE_USER_FROM_GROUP2("368", "ACL data access exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_REMOVE_USER_FROM_GROUP2("369", "Transaction exception occurred while deleting user {} from group {}, cause: {}", CHECK_LOG),
        /**
         * Server catalog triples, raw ids 370 to 387, carry no portal marker. Most take only the
         * cause, while the single-item read and the delete add the item before the cause.
         */
        HIBERNATE_EX_GET_SERVERCATALOG_ITEMS("370", "Hibernate exception occurred while getting servercatalog items, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_ITEMS("371", "ACL data access exception occurred while getting servercatalog items, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_SERVERCATALOG_ITEMS("372", "Transaction exception occurred while getting servercatalog items, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_SERVERCATALOG_ITEM("373", "Hibernate exception occurred while getting servercatalog item with name {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_ITEM("374", "ACL data access exception occurred while getting servercatalog item with name {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_SERVERCATALOG_ITEM("375", "Transaction exception occurred while getting servercatalog item with name {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_SERVERCATALOG_TAGS("376", "Hibernate exception occurred while getting servercatalog tags, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_SERVERCATALOG_TAGS("377", "ACL data access exception occurred while getting servercatalog tags, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_SERVERCATALOG_TAGS("378", "Transaction exception occurred while getting servercatalog tags, cause: {}", CHECK_LOG),
        HIBERNATE_EX_CREATE_SERVERCATALOG_ITEMS("379", "Hibernate exception occurred while creating servercatalog items, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_CREATE_SERVERCATALOG_ITEMS("380", "ACL data access exception occurred while creating servercatalog items, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CREATE_SERVERCATALOG_ITEMS("381", "Transaction exception occurred while creating servercatalog items, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_SERVERCATALOG_ITEMS("382", "Hibernate exception occurred while updating servercatalog item, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_SERVERCATALOG_ITEMS("383", "ACL data access exception occurred while updating servercatalog item, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_SERVERCATALOG_ITEMS("384", "Transaction exception occurred while updating servercatalog item, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_SERVERCATALOG_ITEM("385", "Hibernate exception occurred while deleting servercatalog item {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_SERVERCATALOG_ITEM("386", "ACL data access exception occurred while deleting servercatalog item {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_SERVERCATALOG_ITEM("387", "Transaction exception occurred while deleting servercatalog item {}, cause: {}", CHECK_LOG),
        /**
         * Publishing triples start here and run through raw id 414. Most templates take only the
         * cause. The exception is the clear-portal triple at raw ids 406 to 408, which puts the
         * portal name before the cause.
         */
        HIBERNATE_EX_PUBLISH_CREATE_PUBLICATIONSET("388", "Hibernate exception occurred while creating publicationset, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_CREATE_PUBLICATIONSET("389", "ACL data access exception occurred while creating publicationset, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_CREATE_PUBLICATIONSET("390", "Transaction exception occurred while creating publicationset, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_LOCK_FOR_PUBLISHING("391", "Hibernate exception occurred while locking items for publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_LOCK_FOR_PUBLISHING("392", "ACL data access exception occurred while locking items for publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_LOCK_FOR_PUBLISHING("393", "Transaction exception occurred while locking items for publish, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_APPROVE("394", "Hibernate exception occurred while approving a set of itemrefs for publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_APPROVE("395", "ACL data access exception occurred while approving a set of itemrefs for publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_APPROVE("396", "Transaction exception occurred while approving a set of itemrefs for publish, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_REJECT("397", "Hibernate exception occurred while rejecting a set of itemrefs for publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_REJECT("398", "ACL data access exception occurred while rejecting a set of itemrefs for publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_REJECT("399", "Transaction exception occurred while rejecting a set of itemrefs for publish, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_UNLOCK("400", "Hibernate exception occurred while unlocking a set of itemrefs for publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_UNLOCK("401", "ACL data access exception occurred while unlocking a set of itemrefs for publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_UNLOCK("402", "Transaction exception occurred while unlocking a set of itemrefs for publish, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_EXPORT("403", "Hibernate exception occurred while creating an export bundle, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_EXPORT("404", "ACL data access exception occurred while creating an export bundle, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_EXPORT("405", "Transaction exception occurred while creating an export bundle, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_CLEAR_PORTAL("406", "Hibernate exception occurred while clearing portal with name {} for republishing, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_CLEAR_PORTAL("407", "ACL data access exception occurred while clearing portal with name {} for republishing, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_CLEAR_PORTAL("408", "Transaction exception occurred while clearing portal with name {} for republishing, cause: {}", CHECK_LOG),
        /**
         * The generic publish triple, raw ids 409 to 411, takes only the cause. The dependency
         * validation triple after it has the same shape.
         */
        HIBERNATE_EX_PUBLISH("409", "Hibernate exception occurred while publishing, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH("410", "ACL data access exception occurred while publishing, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH("411", "Transaction exception occurred while publishing, cause: {}", CHECK_LOG),
        HIBERNATE_EX_PUBLISH_VALIDATE_DEPENDENCIES("412", "Hibernate exception occurred while validating a set of itemrefs to publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_VALIDATE_DEPENDENCIES("413", "ACL data access exception occurred while validating a set of itemrefs to publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_VALIDATE_DEPENDENCIES("414", "Transaction exception occurred while validating a set of itemrefs to publish, cause: {}", CHECK_LOG),
        /**
         * Catalog item deletions, raw ids 415 to 417, take three markers: items, portal, cause.
         * The server catalog triple that follows, raw ids 418 to 420, has the same text.
         */
        HIBERNATE_EX_DELETE_PORTALCATALOG_ITEMS("415", "Hibernate exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_PORTALCATALOG_ITEMS("416", "ACL data access exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_PORTALCATALOG_ITEMS("417", "Transaction exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_SERVERCATALOG_ITEMS("418", "Hibernate exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_SERVERCATALOG_ITEMS("419", "ACL data access exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_SERVERCATALOG_ITEMS("420", "Transaction exception occurred while deleting catalog items {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * Raw ids 421 to 428 step out of the triple pattern. Each is a single event with its own
         * literal action text instead of CHECK_LOG. This one takes one marker, the file name.
         */
        WIDGET_DEFINITION_FILE_MISSING("421", "Widget definition file {} missing", "Please check your deployment for widget definition file"),
        WIDGET_CHROME_FILE_MISSING("422", "Widget chrome file {} missing", "Please check your deployment for widget chrome file"),
        CLOSURE_TEMPLATE_FILE_MISSING("423", "Closure template file {} missing", "Please check your deployment for closure template file"),
        /**
         * The two bean-not-found events (raw ids 424 and 425) each take two markers, portal then
         * message, and share their literal action.
         */
        BEAN_NOT_FOUND_REDIRECT("424", "Bean not found while redirecting to an error page for portal {}. Message: {}", "Please check the portal model"),
        BEAN_NOT_FOUND_LOGIN("425", "Bean not found while redirecting to login page for portal {}. Message: {}", "Please check the portal model"),
        /**
         * One marker for the offending value of the 'current' property.
         */
        STATE_LINK_NOT_VALID("426", "State link 'current' property must have exactly one dynamic variable: {}", "Please verify the value of property 'current'"),
        /**
         * No marker. The event states only that the content services look unreachable.
         */
        CONTENT_SERVICES_DOWN("427", "Content services seems to be down.", "Check content services connection"),
        /**
         * Two markers: the connection target, then the message of the error response.
         */
        INCLUDE_SERVICE_ERROR_RESPONSE("428", "Error response for g:include while doing connecting to: {}. Message: {}", "Please verify the g:include template and the remote server"),
        /**
         * The triple pattern resumes with raw ids 429 to 431 for ordering itemrefs to publish.
         * Each takes only the cause.
         */
        HIBERNATE_EX_PUBLISH_DETERMINE_PUBLISH_ORDER("429", "Hibernate exception occurred while ordering a set of itemrefs to publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_PUBLISH_DETERMINE_PUBLISH_ORDER("430", "ACL data access exception occurred while ordering a set of itemrefs to publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_PUBLISH_DETERMINE_PUBLISH_ORDER("431", "Transaction exception occurred while ordering a set of itemrefs to publish, cause: {}", CHECK_LOG),
        /**
         * Two markers: the item for which no context was found, then the exception.
         */
        ICE_RESOURCES_CONTEXT_NOT_FOUND("432", "No valid context found for {}, exception: {}", CHECK_LOG),
        /**
         * Two markers: the widget definition file, then the IOException message.
         */
        IO_EX_READING_WIDGET_DEFINITION_FILE("433", "IOException fetching Widget definition file {}. Message: {}", CHECK_LOG),
        /**
         * The feature triples take the feature and the cause at raw ids 434 to 436, and only the
         * cause at 437 to 439.
         */
        HIBERNATE_EX_GET_FEATURE("434", "Hibernate exception occurred while reading feature {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_FEATURE("435", "ACL data access exception occurred while reading feature {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_FEATURE("436", "Transaction exception occurred while reading feature {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_FEATURES("437", "Hibernate exception occurred while reading features, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_FEATURES("438", "ACL data access exception occurred while reading features, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_FEATURES("439", "Transaction exception occurred while reading features, cause: {}", CHECK_LOG),
        /**
         * No marker. This is a generic catch-all whose action points to the log.
         */
        UNDEFINED_EXCEPTION("440", "Unexpected Exception!", CHECK_LOG),
        /**
         * Raw id 441 is followed directly by 445, so no constant in this enum carries 442, 443 or
         * 444. Declaration order, not the numbers, sets ordinal().
         */
        ERROR_COMPUTE_INCLUDE("441", "Error in soy template including item {}: {}", "Check the stacktrace in the log for a root cause"),
        /**
         * Content repository operations, raw ids 445 to 462, take portal, cause for the plural
         * read. Every other triple takes repository, portal, cause.
         */
        HIBERNATE_EX_GET_CONTENT_REPOSITORIES("445", "Hibernate exception occurred while fetching content repositories in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTENT_REPOSITORIES("446", "ACL data access exception occurred while fetching content repositories in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTENT_REPOSITORIES("447", "Transaction exception occurred while fetching content repositories in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_CONTENT_REPOSITORY("448", "Hibernate exception occurred while updating content repository {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_CONTENT_REPOSITORY("449", "ACL data access exception occurred updating content repository {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_CONTENT_REPOSITORY("450", "Transaction exception occurred while updating content repository {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_CONTENT_REPOSITORY("451", "Hibernate exception occurred while deleting content repository {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTENT_REPOSITORY("452", "ACL data access exception occurred fetching deleting content repository {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTENT_REPOSITORY("453", "Transaction exception occurred while deleting content repository {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_CONTENT_REPOSITORY("454", "Hibernate exception occurred while fetching content repository {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_CONTENT_REPOSITORY("455", "ACL data access exception occurred fetching content repository {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_CONTENT_REPOSITORY("456", "Transaction exception occurred while fetching content repository {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_CONTENT_REPOSITORY("457", "Hibernate exception occurred while fetching rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTENT_REPOSITORY("458", "ACL data access exception occurred while fetching rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_GET_CONTENT_REPOSITORY("459", "Transaction exception occurred while while fetching rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY("460", "Hibernate exception occurred while updating rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY("461", "ACL data access exception occurred while updating rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY("462", "Transaction exception occurred while while updating rights for content repository {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * Content type operations, raw ids 463 to 480, mirror the repository layout. The plural
         * read takes portal, cause, and the other triples take content type, portal, cause.
         */
        HIBERNATE_EX_GET_CONTENT_TYPES("463", "Hibernate exception occurred while fetching content types in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTENT_TYPES("464", "ACL data access exception occurred while fetching content types in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTENT_TYPES("465", "Transaction exception occurred while fetching content types in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_CONTENT_TYPE("466", "Hibernate exception occurred while updating content type {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_CONTENT_TYPE("467", "ACL data access exception occurred updating content type {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_CONTENT_TYPE("468", "Transaction exception occurred while updating content type {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_CONTENT_TYPE("469", "Hibernate exception occurred while deleting content type {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_CONTENT_TYPE("470", "ACL data access exception occurred fetching deleting content type {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_GET_CONTENT_TYPE("471", "Transaction exception occurred while deleting content type {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_DELETE_CONTENT_TYPE("472", "Hibernate exception occurred while fetching content type {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_DELETE_CONTENT_TYPE("473", "ACL data access exception occurred fetching content type {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_DELETE_CONTENT_TYPE("474", "Transaction exception occurred while fetching content type {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_GET_RIGHTS_CONTENT_TYPE("475", "Hibernate exception occurred while fetching rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTENT_TYPE("476", "ACL data access exception occurred while fetching rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_GET_CONTENT_TYPE("477", "Transaction exception occurred while while fetching rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        HIBERNATE_EX_UPDATE_RIGHTS_CONTENT_TYPE("478", "Hibernate exception occurred while updating rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTENT_TYPE("479", "ACL data access exception occurred while updating rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        TRANSACTION_EX_UPDATE_RIGHTS_CONTENT_TYPE("480", "Transaction exception occurred while while updating rights for content type {} in portal {}, cause: {}", CHECK_LOG),
        /**
         * Validation of ContentRefs to publish, raw ids 481 to 483, takes only the cause.
         */
        HIBERNATE_PUBLISH_CONTENT_VALIDATE_DEPENDENCIES("481", "Hibernate exception occurred while validating a set of ContentRefs to publish, cause: {}", CHECK_LOG),
        ACL_DATA_ACCESS_CONTENT_PUBLISH_VALIDATE_DEPENDENCIES("482", "ACL data access exception occurred while validating a set of ContentRefs to publish, cause: {}", CHECK_LOG),
        TRANSACTION_EX_CONTENT_PUBLISH_VALIDATE_DEPENDENCIES("483", "Transaction exception occurred while validating a set of ContentRefs to publish, cause: {}", CHECK_LOG),
        /**
         * One marker, with the detail of the failed upload after the comma.
         */
        FILE_UPLOAD("484", "File upload failed, {}", CHECK_LOG),
        /**
         * Passes the literal "Check Log", whose text equals CHECK_LOG, so getAction returns an
         * equal string. Editing the shared constant would not change this entry.
         */
        RENDER_INITIALIZATION_ERROR("485", "Error while initializing item rendering engine", "Check Log"),
        /**
         * The marker sits inside square brackets, so the file name appears bracketed in the text.
         */
        READING_FILE_ERROR("486", "Error while reading white list of urls from file: [{}]", "Check Log"),
        /**
         * The last error constant. It has no trailing comma because the semicolon on its own line
         * after it closes the list. Appending a constant after it therefore means adding a comma
         * here first.
         */
        EXTERNAL_URL_IS_NOT_VALID("487", "External url: [{}] is not valid", "Please check provided url.")
        ;

        /**
         * Id with suffix
         */
        private final String id;
        /**
         * Raw template holding the {} markers. getMessage returns it unchanged, so filling the
         * markers happens outside this enum.
         */
        private final String message;
        /**
         * Suggested remedy, taken from one of the shared outer constants or given as a literal.
         */
        private final String action;

        /**
         * Enum constructors are implicitly private, so the only instances are the declared
         * constants. This constructor runs once per constant when ERROR is initialised.
         */
        ERROR(String pId, String pMessage, String pAction) {
            // The concatenation happens once here, so getId does no work on each call: a raw id of
            // "440" is stored as "440PRE". Every constant shown passes a string literal, so the
            // argument is never null.
            this.id = pId + SUFFIX;
            // The message and action are stored as given, with no check. Every constant shown
            // passes a literal or one of the shared constants.
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * Returns the suffixed id built in the constructor. For example, ITEM_NOT_FOUND was
         * declared with "25", so this returns "25PRE".
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * Returns the template with its {} markers still unfilled. For
         * BASE_CONTROLLER_ENCODING_ERROR, the result still contains both markers.
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * Returns the remedy text chosen in the constant's declaration, shared or literal.
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * The level is fixed per enum rather than per constant. Every ERROR constant returns
         * LogLevel.ERROR, so moving an event to WARN is the only way to change its level.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }

    }

    /**
     * Warning level log events.
     */
    public enum WARN implements WarnLogEvent {
        /**
         * Warning constants follow the same (raw id, message, action) shape as ERROR, with most
         * raw ids from 500 up; this first one reports "500PRE". The space before the closing quote
         * is part of the stored template, and one marker receives the username.
         */
        AUTHENTICATION_SUCCESS_HANDLER_USER_NOT_FOUND("500", "No user with username: {} ", CHECK_DATA),
        /**
         * Three markers in order: JSP, template view, then the item that was skipped.
         */
        DYNAMIC_JSP_BUILDER_JSP_NOT_FOUND("501","JSP {} for template view {} was not found, skipping item {}", CHECK_MODEL),
        /**
         * One marker for the cache name. This is the only WARN event that uses the cache
         * configuration action.
         */
        CACHE_CONTROLLER_CACHE_NOT_FOUND("502", "Cache with the cacheName {} not found!", CHECK_CACHE_CONFIG),
        PUBLISHING_CONTROLLER_LOCK_FOR_PUBLISHING("503", "lockForPublishing ItemNotFoundException, message: {}", CHECK_SECURITY),
        /**
         * The item-not-found warnings for approve, reject and unlock (raw ids 504, 506 and 508)
         * share one text. Only the id shows which publishing step failed to find its item.
         */
        PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_APPROVE("504", "Cannot find item, message: {}", CHECK_DATA),
        /**
         * The encoding warnings for approve and reject (raw ids 505 and 507) differ only in their
         * leading word and id. Each takes the exception message.
         */
        PUBLISHING_CONTROLLER_UNSUPPORTED_ENCODING_APPROVE("505", "approve UnsupportedEncodingException, message: {}", CHECK_DATA),
        PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_REJECT("506", "Cannot find item, message: {}", CHECK_DATA),
        PUBLISHING_CONTROLLER_UNSUPPORTED_ENCODING_REJECT("507", "reject UnsupportedEncodingException, message: {}", CHECK_DATA),
        PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_UNLOCK("508", "Cannot find item, message: {}", CHECK_DATA),
        /**
         * Two markers: the configuration key whose value was not an integer, then the default that
         * was kept.
         */
        STATIC_RESOURCE_FILTER_CONVERSION_EXCEPTION("509", "Value configured for {} is not an integer, keeping default ({})", CHECK_APP_CONFIG),
        STATIC_CONTENT_PROCESSOR_UNKNOWN_ERROR("510", "Unknown error in {}.", CHECK_LOG),
        /**
         * This and the next constant carry no markers. Each names the missing g:model parameter
         * directly in its text.
         */
        ADVANCED_NAV_G_MODEL_DEPTH_MISSING("511", "g:model's 'depth' param is not set", CHECK_PARAMETER),
        ADVANCED_NAV_G_MODEL_NAV_LEVEL_MISSING("512", "g:model's 'navLevel' param is not set", CHECK_PARAMETER),
        /**
         * Raw ids 513 and 514 share a text that takes context, then message. The second of them is
         * deprecated.
         */
        BREADCRUMB_ITEM_NOT_FOUND("513", "Item not found for context: {}. Message: {}.", CHECK_DATA),
        @Deprecated BREADCRUMB_BEAN_NOT_FOUND("514", "Item not found for context: {}. Message: {}.", CHECK_DATA),
        /**
         * Deprecated, and textually identical to raw id 516 below, which is not marked. Neither
         * takes any marker.
         */
        @Deprecated G_MODEL_BEAN_NOT_FOUND_EMPTY_LIST_TO_RENDER("515", "List of items to be rendered by the mustache template is empty.", CHECK_DATA),
        G_MODEL_ITEM_NOT_FOUND_EMPTY_LIST_TO_RENDER("516", "List of items to be rendered by the mustache template is empty.", CHECK_DATA),
        CHILD_RESPONSE_ERROR_PRINTING_RESOURCE("517", "Error printing resources for the page, message: {}", CHECK_LOG),
        ITEM_RENDERING_TAG_RENDERING_ERROR("518", "Error rendering item, message: {}", CHECK_LOG),
        DYNAMIC_CONTENT_UNKNOWN_ERROR("519", "Unknown error in {}.", CHECK_DATA),
        /**
         * The literal action here is repeated by FILTER_ERROR, so editing the advice means editing
         * both places. One marker names what was being rendered.
         */
        PORTAL_DISPATCHER_RENDERING_ERROR("520", "Unknown error rendering {}", "Check the exception message."),
        /**
         * Raw ids 521 to 527 each take two markers, widget name then portal. Their text states
         * that the g:model will not be rendered.
         */
        ADVANCED_NAV_G_MODEL_UUID_MISSING("521", "g:model's 'uuid' param is not set for the advanced navigation widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        BREADCRUMB_G_MODEL_UUID_MISSING("522", "g:model's 'uuid' param is not set for the breadcrumb widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        BREADCRUMB_G_MODEL_INCLUDE_ROOT_MISSING("523", "g:model's 'includeRoot' param is not set for the breadcrumb widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        ADVANCED_NAV_G_MODEL_DEPTH_NOT_A_NUMBER("524", "g:model's 'depth' param is not a number for the advanced navigation widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        ADVANCED_NAV_G_MODEL_NAV_LEVEL_NOT_A_NUMBER("525", "g:model's 'navLevel' param is not a number for the advanced navigation widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        ADVANCED_NAV_G_MODEL_USE_GENERATED_URL_NOT_A_BOOLEAN("526", "g:model's 'useGeneratedUrl' param is not a boolean for the advanced navigation widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        BREADCRUMB_G_MODEL_INCLUDE_ROOT_NOT_A_BOOLEAN("527", "g:model's 'includeRoot' param is not a boolean for the breadcrumb widget with name {} on portal {}, g:model will NOT be rendered.", CHECK_DATA),
        /**
         * Declared with raw id "30", so getId returns "30PRE". The id comes only from this
         * argument, not from where the constant sits among its neighbours, and its level is WARN
         * like every other constant here.
         */
        UNLOCKING_PORTAL("30", "Unlocking all items in portal: {}", "No action required"),
        /**
         * One marker for the property value. The event carries the literal no-action text.
         */
        PROPERTY_VALUE_OUT_OF_RANGE("528", "Property value {} is out of range of integer, truncating the value.", "No action required"),
        /**
         * Three markers in order: user name, ip, then the denied resource.
         */
        UNAUTHORIZED_ACCESS("529", "User with name: {} with ip: {} was denied access for resource: {}", "No action required"),
        /**
         * One marker, for the path, in square brackets.
         */
        UTF8_PATH_NOT_SUPPORTED("530", "UTF-8 encoding of paths not supported, path [{}] may not reliably work", "Verify if UTF-8 encoding/decoding can be enabled on your platform."),
        /**
         * No marker. The action text is a literal specific to this event.
         */
        TREE_TRAVERSAL_FOR_TEMPLATE("531", "Resolved path for closure template causes tree traversal", "Fix template definition to avoid breaking out of static folder."),
        /**
         * One marker, filled with the number of placeholders provided.
         */
        WRONG_STATE_LINK_MAPPING("532", "The state link needs a single mapped placeholder as the 'current' parameter, but {} were provided", CHECK_PARAMETER),
        FILTER_ERROR("533", "Unknown error on filter, message: {}", "Check the exception message."),
        /**
         * No marker. The action is a literal about application server configuration.
         */
        MAX_SESSIONS_REACHED_UAGENT_NOT_STORED("534", "Max active sessions limit reached, the user agent won't be stored in the session", "Review your application server configuration to support the effective concurrent user base"),
        NAV_TYPE_NOT_FOUND("535", "Navigation of type {} not found", "Check if this type of navigation exists"),
        /**
         * Four markers in order: parameter name, widget name, portal, then the default used. This
         * generic form and the two after it take the parameter name as their first marker.
         */
        ADVANCED_NAV_G_MODEL_VALUE_MISSING("536", "g:model's '{}' param is not set for the navigation widget with name {} on portal {}. Using default: {}", CHECK_DATA),
        /**
         * Three markers: parameter name, widget name, portal. The boolean variant below has the
         * same shape.
         */
        ADVANCED_NAV_G_MODEL_NOT_A_NUMBER("537", "g:model's '{}' param is not a number for navigation widget with name {} on portal {}.", CHECK_DATA),
        ADVANCED_NAV_G_MODEL_NOT_A_BOOLEAN("538", "g:model's '{}' param is not a boolean for navigation widget with name {} on portal {}.", CHECK_DATA),
        /**
         * Two markers, quoted rendition then error. The package-qualified prefix is plain text
         * inside the template.
         */
        ICE_DATA_PROVIDER_RENDITION_NOT_FUND("539", "Cannot find com.galdalor.portal.contentservices.rendition '{}'. Error={}", CHECK_LOG),
        /**
         * Two markers: the deprecated parameter, then its replacement.
         */
        ADVANCED_NAV_DEPRECATED_PARAM("540", "Using deprecated advanced navigation parameter {}, use {} instead", CHECK_PARAMETER),
        /**
         * Two markers: the MIME type, then the content item. This is the only user of the MIME
         * type action.
         */
        STRUCTURED_CONTENT_MIME_TYPE_NOT_SUPPORTED("541", "Could not find a mapper to map structured content of MIME type: '{}' for contentItem {}", CHECK_SUPPORTED_CONTENT_MIME_TYPE),
        /**
         * The last WARN constant. The semicolon follows it on the same line, so appending a
         * constant means replacing that semicolon with a comma. One marker, in square brackets,
         * holds the rejected url.
         */
        REDIRECT_TO_EXTERNAL_URL_NOT_ALLOWED("542", "Redirect to external url: [{}] not allowed.", "To access this url, add it to white list.");

        /**
         * Id with suffix
         */
        private final String id;
        /**
         * Same role as in ERROR: the raw template, returned unfilled by getMessage.
         */
        private final String message;
        /**
         * Same role as in ERROR: the remedy text returned by getAction.
         */
        private final String action;

        /**
         * Runs once per WARN constant while the enum initialises, and is implicitly private.
         */
        WARN(String pId, String pMessage, String pAction) {
            // Uses the same SUFFIX as ERROR, so "542" becomes "542PRE". Because ids are plain
            // strings, nothing here keeps a WARN id from matching an ERROR id.
            this.id = pId + SUFFIX;
            // The message and action are stored exactly as passed. Every WARN constant shown
            // passes non-null text.
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * Returns the precomputed id, for example "30PRE" for UNLOCKING_PORTAL.
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * Returns the template with its markers unfilled, as in ERROR.
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * Returns the remedy text chosen in the declaration.
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * Every WARN constant returns LogLevel.WARN regardless of its raw id, so the level depends
         * only on which enum declares the constant.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.WARN;
        }

    }

}
