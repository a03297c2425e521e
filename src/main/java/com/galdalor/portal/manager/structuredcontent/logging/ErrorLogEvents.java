/*
 * Catalogue of error-level log events for loading structured content type definitions. Each
 * constant holds a numeric code, a message template with one [{}] slot for the file involved, and
 * a suggested action. The constructor builds the identifier from the code, and the getters expose
 * these values through the ErrorLogEvent contract, with every constant reporting ERROR.
 */
package com.galdalor.portal.manager.structuredcontent.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

public enum ErrorLogEvents implements ErrorLogEvent {

    TYPEDEF_XML_MALFORMED("001", "The type definition specified in [{}] could not be parsed.  This type definition will not be available.", "Check that the XML type definition file conforms to the specification as outlined in the CXP Manager Developer documentation"),
    TYPEDEF_XML_IO_EXCEPTION("002", "An IO exception occurred reading [{}].  This type definition will not beavailable.", "Check the integrity of the host filesystem.");

    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.ERROR;

    /**
     * As a compile-time constant, SUFFIX can legally be read in the enum constructor, which runs
     * before ordinary static fields are set.
     */
    private static final String SUFFIX = "SCN";

    private String id;
    private String message;
    private String action;

    private ErrorLogEvents(final String pId,
            final String pMessage, final String pAction) {

        // For example, code "002" yields id "002SCN".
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

    @Override
    public ILogEvent.LogLevel getLevel() {
        return level;
    }

}
