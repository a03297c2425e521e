package com.galdalor.portal.commons.api.logging;

import static org.junit.Assert.assertEquals;

import com.galdalor.portal.commons.configuration.logging.LogEvents;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Test;

/**
 * Log lines carry the tag of their factory, and events their zero-padded id, e.g. "[CF-001CMM] ".
 */
public class StrictLoggerTest {

    @Test
    public void linesAreTaggedWithFactoryAndEventId() {
        // The cast only holds with logback as the SLF4J binding. The appender is attached to the
        // logger named after this class.
        Logger logback = (Logger) org.slf4j.LoggerFactory.getLogger(StrictLoggerTest.class);
        // With INFO as the level the debug call is dropped, which is why three events are
        // expected.
        logback.setLevel(Level.INFO);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logback.addAppender(appender);

        // Loggers from the CF factory carry the tag "CF". This one logs under this class's name,
        // so the appender above sees its lines.
        StrictLogger logger = LoggerFactory.CF.logger(StrictLoggerTest.class);
        logger.warn(LogEvents.WARN.NO_JNDI_DEFINED, "backbase.config");
        // Without an event, only the factory tag is prefixed.
        logger.warn("plain {}", "text");
        logger.info(LogEvents.WARN.NO_JNDI_DEFINED, "backbase.config");
        logger.debug(LogEvents.WARN.NO_JNDI_DEFINED, "below the level");

        assertEquals("[CF-001CMM] Jndi entry backbase.config not defined, falling back to backbase.properties",
            appender.list.get(0).getFormattedMessage());
        assertEquals("[CF] plain text", appender.list.get(1).getFormattedMessage());
        // an event logged on a lower level than its own keeps its tag and takes the level called
        assertEquals(Level.INFO, appender.list.get(2).getLevel());
        assertEquals(appender.list.get(0).getFormattedMessage(), appender.list.get(2).getFormattedMessage());
        assertEquals(3, appender.list.size());
    }
}
