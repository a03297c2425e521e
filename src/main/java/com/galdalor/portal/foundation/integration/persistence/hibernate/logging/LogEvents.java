/*
 * Holds the log events of the Hibernate persistence layer. The outer enum declares no constants,
 * so the events live in the nested WARN and ERROR enums. Each event carries an id built from a
 * number plus the shared suffix, a message template whose {} markers show where arguments go, and
 * an action hint taken from the shared constants. The level is fixed by the nested enum the event
 * belongs to, not stored per event.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents implements ILogEvent {
    ;

    private String id;
    private String message;
    private String action;
    private LogLevel level;

    private static final String SUFFIX = "DAO";
    /**
     * The five action strings are shared by the nested enums as the suggested check for the
     * operator. Several events may point to the same hint.
     */
    private static final String CHECK_DATABASE_INTERACTION = "Check Database Interaction";
    private static final String CHECK_HIBERNATE_PERSISTENCE_LAYER = "Check Hibernate Persistence Layer";
    private static final String CHECK_DATA = "Check Data";
    private static final String CHECK_PARAMETER = "Check Parameter";
    private static final String CHECK_FLUSH_MODE = "Check Flush Mode";

    /**
     * Shapes the contract the nested enums also follow: the id gets the suffix appended, and the
     * other values are stored as given.
     */
    LogEvents(final String pId, final String pMessage, final String pAction, final LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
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

    /**
     * Warning events. getLevel returns WARN for every constant, so the level is not a constructor
     * argument here.
     */
    public enum WARN implements WarnLogEvent {

        /**
         * Its id resolves to "48DAO". The message has one marker, so one argument (the url) is
         * expected when it is logged.
         */
        DUPLICATE_URL_ENTRY("48", "Duplicate result for url: '{}' ", CHECK_DATA),

        /**
         * Expects two arguments, the context item name and then the tag name, in the order the
         * markers appear.
         */
        TAG_EXISTS_CONTEXT("49", "Tag already exists with contextItemName: {} and name : {}", CHECK_DATA);

        private final String id;
        private final String message;
        private final String action;

        /**
         * Appends the outer SUFFIX, so ids of both nested enums share the same ending as the outer
         * contract.
         */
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
        public LogLevel getLevel() {
            return LogLevel.WARN;
        }
    }

    /**
     * Error events. getLevel returns ERROR for every constant. Most templates end with a "Message:
     * {}" marker, so the last argument is expected to carry the exception text after the lookup
     * values.
     */
    public enum ERROR implements ErrorLogEvent {

        /**
         * Three markers, in this order: item name, context, then the exception message.
         */
        HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_ITEM_NAME(
                "51",
                "Item {} not found for context: {}. Message: {}.",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_UUID(
                "55",
                "Item not found with uuid: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_FOR_USER(
                "59",
                "Item not found with extendedItemId: {}, userId: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_ITEM_NOT_FOUND_BY_ID(
                "62",
                "Item not found with id: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * Shares its message text with UNSUPPORTED_FLUSH_MODE_SET. Only the id ("73DAO" against
         * "74DAO") and the constant name tell the read case apart from the write case in logs.
         */
        UNSUPPORTED_FLUSH_MODE_GET(
                "73",
                "Unsupported Flush Mode.",
                CHECK_FLUSH_MODE
        ),

        UNSUPPORTED_FLUSH_MODE_SET(
                "74",
                "Unsupported Flush Mode.",
                CHECK_FLUSH_MODE
        ),

        /**
         * The message has no marker, so it takes no arguments.
         */
        PARAMETER_GROUP_IS_NULL_UPDATE_GROUP(
                "75",
                "Parameter Group cannot be null",
                CHECK_PARAMETER
        ),

        HIBERNATE_EXCEPTION_LINK_NOT_FOUND_BY_PARAMETER(
                "78",
                "Link not found, queryString: '{}', parameter: '{}'. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_LINK_NOT_FOUND_ALL_GENERATED_URL(
                "81",
                "Generated Links not found, portalname: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * Only the exception message is filled in; the uuids being looked up do not appear in the
         * text.
         */
        HIBERNATE_EXCEPTION_LINK_NOT_FOUND_LINKS_FOR_UUIDS(
                "84",
                "Link not found. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_LINK_NOT_FOUND_LINKS_REFERENCING_TO_UUID(
                "87",
                "Link not found, referenced item uuid: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_PORTAL_NOT_FOUND_BY_ID(
                "92",
                "Portal not found with name: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_TAGS_NOT_FOUND_BY_ID(
                "96",
                "Tags not found with contextItemName: {}, tag.name: {}, tag.type: {} . Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_TAGS_NOT_FOUND(
                "99",
                "Tags not found with portal name: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * Store and delete failures point to the database interaction hint rather than the
         * persistence layer hint. They take four arguments: portal name, tag name, type and
         * message.
         */
        HIBERNATE_EXCEPTION_STORE_TAG(
                "102",
                "TagDaoImpl.store(...) not successful, portal name: {}, tag name: {}, type: {}. Message: {}",
                CHECK_DATABASE_INTERACTION
        ),

        HIBERNATE_EXCEPTION_DELETE_TAG(
                "105",
                "TagDaoImpl.delete(...) not successful, portal name: {}, tag name: {}, type: {}. Message: {}",
                CHECK_DATABASE_INTERACTION
        ),

        HIBERNATE_EXCEPTION_TEMPLATE_NOT_FOUND(
                "108",
                "Template not found with itemType: {}, templateName: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_USER_FOR_PAGE_NOT_FOUND(
                "111",
                "User for pages not found with pageId: {}, userId: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_USER_FOR_PAGES_NOT_FOUND(
                "114",
                "User for pages not found with pageIds: {}, userId: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * Its single marker takes the query string; no exception message slot is provided.
         */
        INVALID_DYNAMIC_QUERY(
                "115",
                "Invalid query. queryString: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * The one marker holds the cause of the session failure.
         */
        HIBERNATE_ERROR_GET_SESSION(
                "118",
                "Hibernate error when acquiring session, cause: {}",
                CHECK_DATABASE_INTERACTION
        ),

        HIBERNATE_ERROR_ON_SEARCH(
                "119",
                "Hibernate exception during search: {}",
                CHECK_DATABASE_INTERACTION
        ),

        /**
         * Still usable under id "120DAO"; the annotation only makes compilers flag references to
         * it.
         */
        @Deprecated
        DATAACCESS_ERROR_ON_SEARCH(
                "120",
                "Data access exception during search: {}",
                CHECK_DATABASE_INTERACTION
        ),

        HIBERNATE_EXCEPTION_EXTENDED_ITEM_FOR_PAGE(
                "121",
                "Item not found with extendedItemId: {}, pageId: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_ITEMS_FOR_PAGE(
                "122",
                "User for pages not found with pageId: {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_GET_LINKS_FOR_USER(
                "123",
                "Hibernate exception during fetching links for user : {}. Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_GET_ANY_ITEM_BY_NAME_CONTEXT(
                "124",
                "Hibernate exception while fetching an item by contextItemName, name ({}, {}). Message: {}",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        /**
         * Two markers: the content reference, then the exception message.
         */
        HIBERNATE_EXCEPTION_GET_PAGES_BY_CONTENT_REFERENCES(
                "125",
                "Hibernate exception while querying page by content reference {}). Message: {}.",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        ),

        HIBERNATE_EXCEPTION_GET_REPOSITORY_BY_ID(
                "126",
                "Hibernate exception while querying repository by id {}). Message: {}.",
                CHECK_HIBERNATE_PERSISTENCE_LAYER
        );


        private final String id;
        private final String message;
        private final String action;

        /**
         * Same id rule as WARN: "126" becomes "126DAO".
         */
        ERROR(final String pId, final String pMessage, final String pAction) {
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
            return LogLevel.ERROR;
        }
    }
}
