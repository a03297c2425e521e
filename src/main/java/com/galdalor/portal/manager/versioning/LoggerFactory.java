package com.galdalor.portal.manager.versioning;

import com.galdalor.portal.commons.api.logging.LogTagger;
import com.galdalor.portal.commons.api.logging.LogTaggerImpl;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.logging.StrictLoggerFactory;

/**
 * Creates loggers that log by default with the "PM" tag. This is used for logging in the PortalManager project.
 */
public enum LoggerFactory {

    /**
     * Critical Warn and Error events that may require attention. The entire Portal Manager projects currently shares this singleton.
     */
    PM;

    /**
     * Built once with the enum constant, so every logger handed out by PM shares the same "PM"
     * tag.
     */
    private final StrictLoggerFactory logFactory;

    private LoggerFactory() {
        // Every logger from this factory carries the "PM" tag, marking its output as Portal
        // Manager logging.
        LogTagger logTagger = new LogTaggerImpl("PM");
        this.logFactory = new StrictLoggerFactory(logTagger);
    }

    /**
     * Takes a raw Class so callers can pass any class literal; the logger is named after it.
     */
    public StrictLogger logger(Class theClazz) {
        return logFactory.getLogger(theClazz);

    }

    /**
     * For loggers named by string rather than by class.
     */
    public StrictLogger logger(String name) {
        return logFactory.getLogger(name);

    }

}
