package com.galdalor.portal.commons.api.logging;

import ch.qos.logback.classic.pattern.MDCConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Override the default {@link MDCConverter} to make it escape characters that might interfere with the writing of
 * log files.
 *
 */
public class SecureMDCConverter extends MDCConverter {

    private LoggingSecurityUtils loggingSecurityUtils = new LoggingSecurityUtils();

    @Override
    public String convert(ILoggingEvent event) {
        // Encodes the MDC value from the parent converter with the same rules as messages, so
        // values put in the MDC cannot break log lines.
        final String convert = super.convert(event);
        return loggingSecurityUtils.encode(convert);
    }

}
