/*
 * Hands each call straight to the wrapped SLF4J logger after passing the message or event through
 * the tagger, so the tagged text becomes the format string and the caller's arguments fill its
 * placeholders unchanged. The enabled checks ask the logger directly and never touch the tagger.
 */
package com.galdalor.portal.commons.api.logging;

import org.slf4j.Logger;

/**
 * {@link StrictLogger} over an SLF4J logger: every line is prefixed with the tag of its {@link LogTagger}, and events
 * with their id.
 */
public class StrictLoggerImpl implements StrictLogger {

    /**
     * Both are set once in the constructor and used by every call; neither is checked for null, so
     * a null logger or tagger fails at the first call that uses it.
     */
    private final Logger logger;
    private final LogTagger tagger;

    public StrictLoggerImpl(Logger pLogger, LogTagger pTagger) {
        logger = pLogger;
        tagger = pTagger;
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public void trace(String message, Object... args) {
        // Java evaluates the tag before the logger checks the level, so the tag is built even when
        // trace is off; guard costly arguments with isTraceEnabled.
        logger.trace(tagger.tag(message), args);
    }

    @Override
    public void debug(String message, Object... args) {
        logger.debug(tagger.tag(message), args);
    }

    @Override
    public void debug(ILogEvent event, Object... args) {
        // The level comes from the method called, not from the event, so any event passed here is
        // logged on debug.
        logger.debug(tagger.tag(event), args);
    }

    @Override
    public void info(String message, Object... args) {
        logger.info(tagger.tag(message), args);
    }

    @Override
    public void info(ILogEvent event, Object... args) {
        logger.info(tagger.tag(event), args);
    }

    @Override
    public void warn(String message, Object... args) {
        logger.warn(tagger.tag(message), args);
    }

    @Override
    public void warn(WarnLogEvent event, Object... args) {
        logger.warn(tagger.tag(event), args);
    }

    @Override
    public void error(String message, Object... args) {
        logger.error(tagger.tag(message), args);
    }

    @Override
    public void error(ErrorLogEvent event, Object... args) {
        logger.error(tagger.tag(event), args);
    }
}
