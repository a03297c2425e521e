package com.galdalor.portal.commons.api.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Override the default MessageConverter to make it escape characters that might interfere with the
 * writing of log files.
 *
 */
public class SecureMessageConverter extends ClassicConverter {

    private LoggingSecurityUtils loggingSecurityUtils = new LoggingSecurityUtils();

    @Override
    public String convert(ILoggingEvent event) {
        // Uses the formatted message, so arguments substituted into placeholders are encoded as
        // well as the pattern text.
        return loggingSecurityUtils.encode(event.getFormattedMessage());
    }

}
