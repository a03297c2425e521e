package com.galdalor.portal.orchestrator.domain;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to enumerate the possible error types that can occur when interacting with the
 * orchestrator. It's used when presenting error messages to the client.
 * 
 */

public enum ErrorType {
    INTERNAL_ERROR, INVALID_INPUT, ITEM_NOT_FOUND, ACTION_NOT_ALLOWED, ACTION_NOT_VALID, ORCHESTRATOR_UNREACHABLE, PORTALSERVER_UNREACHABLE, CONTENT_SERVICES_UNREACHABLE, FILE_NOT_FOUND, EXPORT_ERROR, IMPORT_ERROR, DATABASE_ERROR, TRANSACTION_ERROR, ACL_DATA_ACCESS_ERROR;

    /**
     * Filled once in the static block; nothing here reads it.
     */
    private static final Map<String, ErrorType> LOOKUPMAP = Collections
            .synchronizedMap(new HashMap<String, ErrorType>());

    static {
        for (ErrorType type : EnumSet.allOf(ErrorType.class)) {
            LOOKUPMAP.put(type.name(), type);
        }
    }

}
