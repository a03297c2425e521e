/*
 * Catalogue of warning-level log events for a misconfigured type definitions folder. Each constant
 * holds a numeric code, a message template with one [{}] slot for the folder path, and a suggested
 * action. The constructor builds the identifier, and the getters expose these values through the
 * WarnLogEvent contract, with every constant reporting WARN.
 */
package com.galdalor.portal.manager.structuredcontent.logging;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum WarnLogEvents implements WarnLogEvent {

    CONFIGURATION_TYPEDEFS_FOLDER_DOESNT_EXIST("001", "The folder specified for Structured Content type definitions [{}] does not exist.", "Check the property 'foundation.structuredcontent.typedefs.dir' in the application property file."),
    CONFIGURATION_TYPEDEFS_FOLDER_NOT_READABLE("002", "The folder specified for Structured Content type definitions [{}] is not readable.", "Check the permissions on the host filesystem.");



    /**
     * Fixed per enum rather than per constant, so every event here shares the WARN level.
     */
    private final ILogEvent.LogLevel level = ILogEvent.LogLevel.WARN;

    private static final String SUFFIX = "SCN";

    private String id;
    private String message;
    private String action;

    private WarnLogEvents(final String pId,
            final String pMessage, final String pAction) {

        // Appends the shared suffix to the code, so code "001" yields id "001SCN".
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
