package com.galdalor.portal.commons.api.logging;

/**
 * This is the singleton instance of the Logger Factory.
 * For tagged Enum-based logging use this class.
 *
 */
public enum LoggerFactory {

    /**
     * Adding or renaming a constant changes the tag text written into log lines.
     */
    PS, PM, CS, TG, CF, MP, OT, CM, BB, IS;

    private final StrictLoggerFactory logFactory;

    /**
     * Each constant owns one factory whose tag is the constant's name, so PS loggers prefix lines
     * with "[PS".
     */
    LoggerFactory() {
        logFactory = new StrictLoggerFactory(new LogTaggerImpl(name()));
    }

    public StrictLogger logger(Class theClazz) {
        return logFactory.getLogger(theClazz);
    }

    /**
     * This will return a logger with the specified name.
     *
     * @param name name of the logger.
     * @return A logger with the specified name.
     */
    public StrictLogger logger(String name) {
        return logFactory.getLogger(name);
    }

}
